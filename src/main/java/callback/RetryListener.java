/*
 * Retry callback whose onBack has an empty default, so implementers may override only onRetry.
 */
package callback;

public interface RetryListener {
    void onRetry();

    default void onBack() {}
}
