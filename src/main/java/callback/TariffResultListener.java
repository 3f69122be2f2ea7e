package callback;

import app.core.Prefs;

public interface TariffResultListener {
    void onTariffResult(Prefs.Language result);
}
