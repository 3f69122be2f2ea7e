/*
 * Callback that receives the default view picked from Prefs.DefaultView.
 */
package callback;

import app.core.Prefs;

public interface DefaultViewSelectionListener {
    void onDefaultViewSelected(Prefs.DefaultView defaultView);
}
