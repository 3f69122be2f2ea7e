// Stand-in for the app store's in-app review manager factory (the store does not run here): makes the
// stand-in StayAuthClient.
package rating;

import android.content.Context;

public class StayAuthClientFactory {
    private StayAuthClientFactory() {
    }

    public static StayAuthClient create(Context context) {
        return new StayAuthClient();
    }
}
