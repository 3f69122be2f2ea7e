package location;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the last known location (an android.location.Location, or null when there is none).
 */
public interface ResultCallback extends OnSuccessListener<android.location.Location> {
    void onResult(Object result);

    @Override
    default void onSuccess(android.location.Location location) {
        onResult(location);
    }
}
