/*
 * Static factory that builds a BlendModeColorFilter from a color and blend mode.
 */
package app.dialogs;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class ColorFilters {

    public static BlendModeColorFilter createColorFilter(int color, BlendMode blendMode) {

        return new BlendModeColorFilter(color, blendMode);
    }
}
