/*
 * Animates a ProgressBar by setting its progress on each frame, interpolated linearly from the
 * start value to the end value.
 */
package app.core;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Example: from 20 to 80 at interpolatedTime 0.5 gives 50. The int cast truncates any
        // fraction.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }
}
