/*
 * Callback that receives the theme picked from Prefs.Theme.
 */
package callback;

import app.core.Prefs;

public interface ThemeSelectionListener {
    void onThemeSelected(Prefs.Theme theme);
}
