/*
 * Single no-argument callback that implementers receive through permitUpdated.
 */
package callback;

public interface PermitListener {
    void permitUpdated();
}
