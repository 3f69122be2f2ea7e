/*
 * Resizes a bitmap by one factor on both sides, rounding each side.
 */
package app.core;

import android.graphics.Bitmap;

public abstract class ImageUtils {

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
