/*
 * Decides whether to show a rating prompt. It returns false before the stored check date;
 * otherwise it counts calls in preferences and returns true on every fifth one.
 */
package app.core;

import android.content.Context;

import java.util.Date;

public abstract class RatingPrompt {

    public static boolean shouldShowRatingPrompt(Context context) {
        try {
            Date checkDate = new Date(Prefs.getIntPreference(context, Prefs.PREFERENCE_RATING_CHECK_DATE, 0));
            if (checkDate.after(new Date())) return false;
        } catch (Exception e) {
            Prefs.putIntPreference(context, Prefs.PREFERENCE_RATING_CHECK_DATE, 0);
            e.getMessage();
            return false;
        }
        int checkCount = 1 + Prefs.getIntPreference(context, Prefs.PREFERENCE_RATING_CHECK_COUNT, 0);
        Prefs.putIntPreference(context, Prefs.PREFERENCE_RATING_CHECK_COUNT, checkCount);
        // The count increments only on calls that pass the date check, so calls 5, 10, 15 and so
        // on return true.
        return ((checkCount % 5) == 0);
    }
}
