/*
 * Robolectric tests for ActivityHelper's formatting of durations, remaining time and start times.
 * The expected texts are built from the app's own string resources, so a change of wording there
 * doesn't break them.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obratra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int resId, int count) {
        // Each resource is a format taking the count as a string.
        return String.format(context.getString(resId), Integer.toString(count));
    }

    @Test
    public void durationsAreHoursAndMinutesCountingAStartedMinute() {
        assertEquals(text(R.string.minutes, 45), ActivityHelper.formatDuration(context, 45 * 60000L));
        // One hour and one millisecond reads as 1 hour 1 minute: a begun minute counts as a whole
        // one.
        assertEquals(text(R.string.hour, 1) + " " + text(R.string.minute, 1), ActivityHelper.formatDuration(context, 60 * 60000L + 1));
        // 125 minutes splits into 2 hours and 5 minutes.
        assertEquals(text(R.string.hours, 2) + " " + text(R.string.minutes, 5), ActivityHelper.formatDuration(context, 125 * 60000L));
    }

    @Test
    public void activeStayShowsTheTimeLeftUntilItsEnd() {
        long now = System.currentTimeMillis();
        Date begin = new Date(now - 3600000L);
        // The end lies 89.5 minutes ahead, and the expected text is 1 hour 30 minutes, so the
        // remaining half minute rounds up.
        Date end = new Date(now + 90 * 60000L - 30000L);
        assertEquals(text(R.string.hour, 1) + " " + text(R.string.minutes, 30), ActivityHelper.formatActiveRemaining(context, begin, end));
    }

    @Test
    public void startTimeNamesTheStartDateAndTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(2030, Calendar.MARCH, 4, 9, 5, 0);
        Date begin = cal.getTime();
        // The expected start is the date from DateFormats followed by the time as 09:05.
        assertEquals(context.getString(R.string.ticket_starts, DateFormats.formatDate(context, begin) + " 09:05"),
                ActivityHelper.formatStartTime(context, begin));
    }
}
