package callback;

import app.core.Prefs;

public interface ParkingResultListener {
    void onParkingResult(Prefs.DefaultView result);
}
