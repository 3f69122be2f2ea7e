/*
 * Two-way callback that reports whether a prompt was confirmed or cancelled.
 */
package callback;

public interface ConfirmationListener {
    void onConfirm();

    void onCancel();
}
