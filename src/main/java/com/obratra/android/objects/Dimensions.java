/*
 * Static helpers that turn theme attributes, dimension resources and display metrics into sizes
 * for layout code, either in pixels or in density-independent units found by dividing pixels by
 * density.
 */
package com.obratra.android.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.obratra.android.R;

public class Dimensions {
    public static int getActionBarHeight(Context context) {
        //Calculates the height of the action bar
        final int[] attribute = new int[]{R.attr.actionBarSize};
        TypedValue typedValue = new TypedValue();
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        // Index 0 matches the single requested attribute, and 0 is returned if the theme does not
        // define it; the array must be recycled after reading.
        int result = array.getDimensionPixelSize(0, 0);
        array.recycle();
        return result;
    }

    /**
     * Returns a count, not a width: how many blocks of one margin plus two buttons fit across the
     * screen, truncated. With a 360 dp screen, a 16 dp margin and 100 dp buttons, 360 / 216 =
     * 1.67, which gives 1.
     */
    public static int getDashboardWidth(Context context) {
        // Both resources are divided by density so they share the dp units of getDpWidth.
        float padding = context.getResources().getDimension(R.dimen.dashboard_margin)/context.getResources().getDisplayMetrics().density;
        float buttonWidth = context.getResources().getDimension(R.dimen.dashboard_button_widthheight)/context.getResources().getDisplayMetrics().density;

        //Width / (padding + 2 button widths)
        return (int)(Dimensions.getDpWidth(context) / (padding + buttonWidth * 2));
    }

    public static float getDpHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static float getDpWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static float getDialogPaddingHeight(Context context) {
        // getDimension returns pixels, so the sum is in pixels rather than dp.
        return context.getResources().getDimension(R.dimen.dialog_vertical_padding) + context.getResources().getDimension(R.dimen.input_field_top_margin);
    }

    public static float getDialogPaddingWidth(Context context) {
        return context.getResources().getDimension(R.dimen.dialog_horizontal_padding) + context.getResources().getDimension(R.dimen.input_field_side_margin);
    }
}
