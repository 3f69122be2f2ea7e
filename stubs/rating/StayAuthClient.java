// Stand-in for the app store's in-app review manager (the store does not run here): the review flow completes
// at once, showing nothing. Both calls answer with completed play-services-tasks Tasks.
package rating;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StayAuthClient {
    StayAuthClient() {
    }

    public Task<StayAuthResult> authenticate() {
        return Tasks.forResult(new StayAuthResult());
    }

    public Task<Void> launch(Activity activity, StayAuthResult result) {
        return Tasks.forResult(null);
    }
}
