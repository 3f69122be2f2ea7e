package app.core;

import app.adapters.SpinnerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.objects.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the activities: window and inset setup, sizes, colours, texts and menus.
 */
public abstract class ActivityHelper {

    /**
     * Lets the activity draw behind the system bars (the views pad themselves with
     * applyWindowInsets) and, once its layout holds a toolbar, makes it the action bar with an
     * up button.
     */
    public static void setupWindow(Activity activity) {
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null && compatActivity.getSupportActionBar() == null) {
            compatActivity.setSupportActionBar(toolbar);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void applyWindowInsets(View view) {
        applyWindowInsets(view, false, false, false, false);
    }

    /**
     * Pads the view by the system bars' insets on each side that is not skipped.
     */
    public static void applyWindowInsets(View view, boolean skipLeft, boolean skipTop, boolean skipRight, boolean skipBottom) {
        final int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + (skipLeft ? 0 : bars.left), top + (skipTop ? 0 : bars.top),
                    right + (skipRight ? 0 : bars.right), bottom + (skipBottom ? 0 : bars.bottom));
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int accentColor(Context context) {
        return themeColor(context, R.attr.colorAccent);
    }

    public static int getDefaultTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary);
    }

    private static int themeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * Shows HTML text in the view.
     */
    public static void setText(TextView textView, String html) {
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Returns the text with the first occurrence of each part in bold.
     */
    public static SpannableString boldText(String text, List<?> parts) {
        SpannableString spannable = new SpannableString(text);
        for (Object part : parts) {
            String s = String.valueOf(part);
            int start = text.indexOf(s);
            if (s.isEmpty() || start < 0) continue;
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Returns the text with a link from start to end that opens the url.
     */
    public static SpannableString createLinkSpannable(Context context, String text, String url, int start, int end) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * When a stay starts: its start date and time.
     */
    public static String formatStartTime(Context context, Date begin) {
        String time = new SimpleDateFormat(context.getString(R.string.date_format_time), DeviceInfo.getApplicationLocale(context)).format(begin);
        return context.getString(R.string.ticket_starts, DateFormats.formatDate(context, begin) + " " + time);
    }

    /**
     * A duration in hours and minutes, counting a started minute as whole.
     */
    public static String formatDuration(Context context, long durationMillis) {
        return DateFormats.formatDuration(context, (int) ((durationMillis + 59999) / 60000));
    }

    /**
     * The time left of an active stay.
     */
    public static String formatActiveRemaining(Context context, Date begin, Date end) {
        return formatDuration(context, end.getTime() - System.currentTimeMillis());
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Returns to the home screen, closing the screens above it.
     */
    public static void exitToHome(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Rebuilds the options menu for the new login state.
     */
    public static void onLoginStateChanged(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * Tints the menu's icons like the action bar's own.
     */
    public static void styleMenu(AppCompatActivity activity, Menu menu) {
        ActionBar actionBar = activity.getSupportActionBar();
        ColorStateList tint = ColorStateList.valueOf(themeColor(actionBar != null ? actionBar.getThemedContext() : activity, R.attr.colorControlNormal));
        for (int i = 0; i < menu.size(); i++) {
            MenuItemCompat.setIconTintList(menu.getItem(i), tint);
        }
    }

    /**
     * Enables or disables a menu item, dimming its icon when disabled.
     */
    public static void setMenuItemEnabled(Activity activity, Menu menu, int itemId, boolean enabled) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) return;
        item.setEnabled(enabled);
        if (item.getIcon() != null) item.getIcon().mutate().setAlpha(enabled ? 255 : 97);
    }

    public static void setupRefreshLayout(SwipeRefreshLayout layout) {
        layout.setColorSchemeColors(accentColor(layout.getContext()));
    }

    /**
     * Fills the card expiry spinners: months 01-12 and the next ten years, each after an empty item.
     */
    public static void initDateSpinners(Activity activity, Spinner monthSpinner, Spinner yearSpinner) {
        ArrayList<String> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) months.add(String.format(Locale.ROOT, "%02d", month));
        ArrayList<String> years = new ArrayList<>();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < 10; i++) years.add(String.valueOf(year + i));
        monthSpinner.setAdapter(new SpinnerAdapter(activity, R.layout.spinner_item, months));
        yearSpinner.setAdapter(new SpinnerAdapter(activity, R.layout.spinner_item, years));
    }

    /**
     * Fills the start day spinner: immediately (if allowed), today, tomorrow and the dates up to
     * daysFuture days ahead; selects the given position, if any.
     */
    public static void fillStartDaySpinner(Activity activity, Spinner spinner, Integer selection, int daysFuture, boolean allowImmediately) {
        List<String> days = new ArrayList<>();
        if (allowImmediately) days.add(activity.getString(R.string.phrase_immediately));
        days.add(activity.getString(R.string.text_select_when_today));
        if (daysFuture > 0) days.add(activity.getString(R.string.text_select_when_tomorrow));
        for (int i = 2; i <= daysFuture; i++) days.add(DateFormats.formatDate(activity, DateFormats.addDays(new Date(), i)));
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, R.id.textView_spinnerLabel, days));
        if (selection != null) spinner.setSelection(selection);
    }
}
