/*
 * Checks that RatingPrompt.shouldShowRatingPrompt answers true on the fifth and tenth of ten
 * calls, with each call counted in a preference.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void everyFifthCheckPrompts() {
        Context context = RuntimeEnvironment.getApplication();
        List<Boolean> prompts = new ArrayList<>();
        // The count lives in Prefs, so each call sees the one before it.
        for (int i = 0; i < 10; i++) prompts.add(RatingPrompt.shouldShowRatingPrompt(context));
        assertEquals(Arrays.asList(false, false, false, false, true, false, false, false, false, true), prompts);
        // The count reaches 10 and is not reset when a prompt is shown.
        assertEquals(10, Prefs.getIntPreference(context, Prefs.PREFERENCE_RATING_CHECK_COUNT, 0));
    }
}
