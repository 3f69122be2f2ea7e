/*
 * Callback that receives the language picked from Prefs.Language.
 */
package callback;

import app.core.Prefs;

public interface LanguageSelectionListener {
    void onLanguageSelected(Prefs.Language language);
}
