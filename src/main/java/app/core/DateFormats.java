/*
 * Formats dates, pound amounts and minute durations for display, using string resources from the
 * Android Context. formatDate formats with the resource date pattern through SimpleDateFormat
 * under the app locale. When a LANGUAGE preference is stored, it instead fills in the pattern's
 * tokens itself, taking names from dayName and monthName. formatDuration splits minutes into hours
 * and a remainder and picks singular or plural templates. All methods are static and share no
 * state.
 */
package app.core;

import android.content.Context;

import com.obratra.android.R;
import com.obratra.android.objects.DeviceInfo;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateFormats {

    /**
     * Calendar.add rolls over month and year boundaries, so adding 1 day to 31 December gives 1
     * January of the next year, in the default time zone.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    public static String formatPounds(BigDecimal amount) {
        // Formatter rounds a BigDecimal half-up, so 3.456 prints as £3.46, and the decimal
        // separator follows the default locale.
        return String.format(Locale.getDefault(), "%s%.2f", "\u00a3", amount);
    }

    /**
     * expected in order of priority - dd, EEEE, MMMM, yyyy
     */
    public static String formatDate(Context ctx, Date date) {
        String pattern = ctx.getString(R.string.datePattern);
        Locale alocale = DeviceInfo.getApplicationLocale(ctx);
        DateFormat formatter = new SimpleDateFormat(pattern, alocale);

        String language = Prefs.getStringPreference(ctx, "LANGUAGE", "");

        // With no stored language, SimpleDateFormat supplies the weekday and month names;
        // otherwise they come from the app's own string resources.
        if (language.equals("")) {
            return formatter.format(date);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar numbers DAY_OF_WEEK from 1 for Sunday and MONTH from 0 for January, matching
        // the switch cases in dayName and monthName.
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        String dayofweekString = dayName(ctx, dayofweek);
        String monthString = monthName(ctx, month);

        // Each replaceAll scans the output of the one before, so text inserted earlier is searched
        // again by later steps; the day is not zero-padded, so the 5th gives "5" rather than "05".
        String localized = pattern.replaceAll("dd", Integer.toString(day));
        localized = localized.replaceAll("EEEE", dayofweekString); // before MMMM
        localized = localized.replaceAll("MMMM", monthString);
        localized = localized.replaceAll("yyyy", Integer.toString(year));

        return localized;
    }

    public static String dayName(Context ctx, int dayOfWeek) {

        // Expects Calendar.DAY_OF_WEEK values 1 to 7; any other value returns an empty string.
        switch (dayOfWeek) {
            case 1:
                return ctx.getString(R.string.sunday);
            case 2:
                return ctx.getString(R.string.monday);
            case 3:
                return ctx.getString(R.string.tuesday);
            case 4:
                return ctx.getString(R.string.wednesday);
            case 5:
                return ctx.getString(R.string.thursday);
            case 6:
                return ctx.getString(R.string.friday);
            case 7:
                return ctx.getString(R.string.saturday);
            default:
                return "";
        }
    }

    public static String monthName(Context ctx, int month) {

        // Zero-based like Calendar.MONTH, so 0 is January and 11 is December; 12 or more returns
        // an empty string.
        switch (month) {
            case 0:
                return ctx.getString(R.string.january);
            case 1:
                return ctx.getString(R.string.february);
            case 2:
                return ctx.getString(R.string.march);
            case 3:
                return ctx.getString(R.string.april);
            case 4:
                return ctx.getString(R.string.may);
            case 5:
                return ctx.getString(R.string.june);
            case 6:
                return ctx.getString(R.string.july);
            case 7:
                return ctx.getString(R.string.august);
            case 8:
                return ctx.getString(R.string.september);
            case 9:
                return ctx.getString(R.string.october);
            case 10:
                return ctx.getString(R.string.november);
            case 11:
                return ctx.getString(R.string.december);
            default:
                return "";
        }
    }

    public static String formatDuration(Context ctx, int dminutes) {

        StringBuilder s = new StringBuilder();
        // Integer division, so 135 gives h = 2 and m = 15, shown as the plural hours template then
        // the plural minutes template. Each resource string is a format template that receives the
        // count as text.
        int h = dminutes / 60;
        int m = dminutes - (h * 60);

        String hrStr = ctx.getString(R.string.hour);
        String hrsStr = ctx.getString(R.string.hours);
        String minStr = ctx.getString(R.string.minute);
        String minsStr = ctx.getString(R.string.minutes);

        if (h > 0) {
            // get hours
            if (h == 1) {
                s.append(String.format(hrStr, Integer.toString(h)));
            } else {
                s.append(String.format(hrsStr, Integer.toString(h)));
            }

            // Whole hours omit the minutes part, so 120 yields only the hours text.
            if (m > 0) {
                if (m == 1) {
                    s.append(" ").append(String.format(minStr, Integer.toString(m)));
                } else {
                    s.append(" ").append(String.format(minsStr, Integer.toString(m)));
                }
            }
        } else {
            // get minutes only
            if (m == 1) {
                s.append(String.format(minStr, Integer.toString(m)));
            } else {
                s.append(String.format(minsStr, Integer.toString(m)));
            }
        }

        return s.toString();
    }
}
