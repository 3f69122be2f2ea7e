package app.color;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

/**
 * Centralized color resolution utilities.
 */
public abstract class ColorUtils {

    // ─── Alpha & General ────────────────────────────────────────────────────────

    /**
     * Scales the existing alpha of a color by {@code alpha}/255.
     */
    public static int applyAlpha(int rgbColor, int alpha) {
        int baseAlpha = Color.alpha(rgbColor);
        return androidx.core.graphics.ColorUtils.setAlphaComponent(rgbColor, baseAlpha * alpha / 255);
    }

    // ─── Theme Attribute Resolution (Context) ────────────────────────────────────

    /**
     * Resolve a theme color attribute against a Context, or return {@code fallbackColor}
     * if it cannot be resolved.
     */
    public static int getThemeColorOr(Context context, int attr, int fallbackColor) {
        Integer result = resolveThemeColor(context, attr);
        return result != null ? result : fallbackColor;
    }

    /**
     * Resolve a theme color attribute against a Context.
     *
     * @param attrId       theme attribute ID
     * @param fallbackName name passed on to the attribute lookup
     * @return the resolved RGB color int
     */
    public static int resolveColorByName(Context context, int attrId, String fallbackName) {
        return resolveTypedValue(context, MaterialAttributes.resolveTypedValueOrThrow(context, attrId, fallbackName));
    }

    // ─── Theme Attribute Resolution (View) ──────────────────────────────────────

    /**
     * Resolve a theme color attribute using a View's Context.
     */
    public static int resolveViewColor(View view, int attrId) {
        return resolveTypedValue(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, attrId));
    }

    /**
     * Variant of {@link #resolveViewColor(View, int)} with a fallback.
     *
     * <p>Delegates to {@link #getThemeColorOr(Context, int, int)} after extracting
     * the context from the view.</p>
     *
     * @param view          the view whose context to resolve the attribute against
     * @param attrId        theme attribute ID
     * @param fallbackColor color to return if the attribute cannot be resolved
     * @return the resolved RGB color int, or {@code fallbackColor} on failure
     */
    public static int resolveViewColorOr(View view, int attrId, int fallbackColor) {
        return getThemeColorOr(view.getContext(), attrId, fallbackColor);
    }

    // ─── Theme Attribute Resolution (Method Variants) ──────────────────────────

    /**
     * Returns the resolved theme color or null if the attribute is not found.
     */
    public static Integer resolveThemeColor(Context context, int attrId) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv != null) {
            return resolveTypedValue(context, tv);
        }
        return null;
    }

    public static ColorStateList resolveColorStateList(Context context, int attrId) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv == null) return null;

        if (tv.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, tv.resourceId);
        } else if (tv.data != 0) {
            return ColorStateList.valueOf(tv.data);
        }
        return null;
    }

    // ─── Color Utilities ────────────────────────────────────────────────────────

    /**
     * Returns true if a color is perceived as "light" (luminance > 0.5).
     * Returns false for null-equivalent colors (0) and dark colors.
     */
    public static boolean isLight(int color) {
        return color != 0 && androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Alpha-composites {@code dst} over {@code src}.
     *
     * @param src the bottom layer
     * @param dst the top layer (with alpha)
     * @return the composited color
     */
    public static int compositeOver(int src, int dst) {
        return androidx.core.graphics.ColorUtils.compositeColors(dst, src);
    }

    /**
     * Blends two colors at the given ratio using alpha compositing.
     *
     * <p>The {@code overlay} color's alpha is scaled by {@code ratio}, then composited
     * over {@code base}.</p>
     *
     * @param baseColor    the base color
     * @param overlayColor the overlay tint color
     * @param ratio        factor applied to the overlay's alpha
     * @return the blended color as ARGB int
     */
    public static int overlayWithAlpha(int baseColor, int overlayColor, float ratio) {
        int overlayAlpha = Color.alpha(overlayColor);
        int scaledOverlay = androidx.core.graphics.ColorUtils.setAlphaComponent(overlayColor, Math.round(overlayAlpha * ratio));
        return compositeOver(baseColor, scaledOverlay);
    }

    /**
     * Resolves two theme color attributes from a View's context and blends them
     * at the given ratio using alpha compositing.
     *
     * <p>Convenience wrapper around {@link #resolveViewColor(View, int)} and
     * {@link #overlayWithAlpha(int, int, float)}.</p>
     *
     * @param view  the view whose theme context to resolve colors against
     * @param base  theme attribute ID for the base color
     * @param tint  theme attribute ID for the overlay tint
     * @param ratio factor applied to the tint's alpha
     * @return the blended color as ARGB int
     */
    public static int blendViewColors(View view, int base, int tint, float ratio) {
        int baseColor = resolveViewColor(view, base);
        int tintColor = resolveViewColor(view, tint);
        return overlayWithAlpha(baseColor, tintColor, ratio);
    }

    /**
     * Resolve a TypedValue to its color int, handling both resource-based and direct color values.
     */
    private static int resolveTypedValue(Context context, TypedValue tv) {
        if (tv.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColor(context, tv.resourceId);
        }
        return tv.data;
    }
}
