// Stand-in for the app store's in-app update check (the store does not run here). requestUpdateInfo answers
// "no update available" (status 1) on the main thread, unless code among the tests has set another result with
// setResult, which only tests call (the result stays until a test sets another; null restores the default).
package update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UpdateChecker {
    private static UpdateResult result = null;

    private UpdateChecker() {
    }

    /** Tests only: the result the next update checks answer (null: no update available). */
    public static void setResult(UpdateResult updateResult) {
        result = updateResult;
    }

    public static UpdateChecker create(Context context) {
        return new UpdateChecker();
    }

    public Request requestUpdateInfo() {
        return new Request(result != null ? result : new UpdateResult(1));
    }

    public static class Request {
        private final UpdateResult result;

        private Request(UpdateResult result) {
            this.result = result;
        }

        public void onSuccess(Listener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
    }

    public interface Listener {
        void onSuccess(UpdateResult result);
    }
}
