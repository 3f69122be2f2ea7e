package callback;

import app.core.Prefs;

public interface PermitResultListener {
    void onPermitResult(Prefs.Theme result);
}
