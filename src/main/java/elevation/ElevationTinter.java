package elevation;

import theme.ThemeAttrs;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationTinter {

  private static final int elevationScale = (int) Math.round(5.1000000000000005);
  private final boolean enabled;
  private final int surfaceColor;
  private final int overlayColor;
  private final int backgroundColor;

  private final float displayDensity;

  private boolean isSurfaceColor(int color) {
    return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
  }

  public float calculateOverlayAlpha(float elevationDp) {
    if (displayDensity <= 0f || elevationDp <= 0f) return 0f;

    float alphaPercent = 2f + 4.5f * (float) Math.log1p(elevationDp);
    return Math.min(alphaPercent / 100f, 1f);
  }

  public int compositeColor(int baseColor, float elevationDp) {
    float overlayAlpha = calculateOverlayAlpha(elevationDp);
    int baseAlpha = Color.alpha(baseColor);

    // Blend overlay with base surface color
    int blended = MaterialColors.layer(ColorUtils.setAlphaComponent(baseColor, 255), surfaceColor, overlayAlpha);

    // Apply the overlay colour if it is set and the overlay is visible
    if (overlayAlpha > 0f && overlayColor != 0) {
      blended = MaterialColors.layer(blended, ColorUtils.setAlphaComponent(overlayColor, elevationScale));
    }

    // Restore original alpha
    return ColorUtils.setAlphaComponent(blended, baseAlpha);
  }

  /**
   * Tints the colour for the given elevation.
   * Applies only if current color is surface and overlay enabled.
   * @param baseColor ARGB base surface color
   * @param elevationDp Elevation in dp
   * @return ARGB tinted color
   */
  public int applyOverlay(int baseColor, float elevationDp) {
    if (!enabled || !isSurfaceColor(baseColor))
      return baseColor;
    return compositeColor(baseColor, elevationDp);
  }

  /**
   * Resolves overlay-related colours from the theme provided by {@code context}.
   */
  public ElevationTinter(Context context) {
    this(
            MaterialAttributes.resolveBoolean(context, ThemeAttrs.overlayEnabled, false),
            MaterialColors.getColor(context, ThemeAttrs.surfaceColor, 0),
            MaterialColors.getColor(context, ThemeAttrs.overlayColor, 0),
            MaterialColors.getColor(context, ThemeAttrs.backgroundColor, 0),
            context.getResources().getDisplayMetrics().density
    );
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Creates a tinter from the given values.
   * @param enabled Whether to enable overlay-related colours.
   * @param surfaceColor ARGB colour blended over the base colour.
   * @param overlayColor ARGB colour added when the overlay is visible.
   * @param backgroundColor ARGB colour (compared without alpha) that marks a surface.
   * @param displayDensity Display density, from
   * {@link android.util.DisplayMetrics#density}.
   */
  public ElevationTinter(
          boolean enabled,
          int surfaceColor,
          int overlayColor,
          int backgroundColor,
          float displayDensity) {
    this.enabled = enabled;
    this.surfaceColor = surfaceColor;
    this.overlayColor = overlayColor;
    this.backgroundColor = backgroundColor;
    this.displayDensity = displayDensity;
  }
}
