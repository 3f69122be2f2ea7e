/*
 * Generic no-argument callback that is run through execute.
 */
package callback;

public interface SimpleCallback {
    void execute();
}
