/*
 * Single no-argument callback that implementers receive through onChanged.
 */
package callback;

public interface ChangeListener {
    void onChanged();
}
