/*
 * Single no-argument callback that implementers receive through onDoneClicked.
 */
package callback;

public interface DoneListener {
    void onDoneClicked();
}
