/*
 * Callback for a fingerprint check: an error message or the pass/fail result.
 */
package callback;

public interface FingerprintListener {
    void showError(String message);

    void onAuthenticationResult(boolean succeeded);
}
