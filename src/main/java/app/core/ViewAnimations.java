/*
 * Static helpers that start view animations: alpha fades, slides in and out from the right using
 * anim resources shortened to 250 ms, an endless spin and a damped wobble. Fades, slides and the
 * spin use Animation objects, which change only how the view is drawn. The wobble uses
 * ViewPropertyAnimator, which changes the view's actual x position.
 */
package app.core;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.obratra.android.R;

public abstract class ViewAnimations {

    /**
     * Fade a view in/out.
     *
     * @param v       the view
     * @param fromA   initial alpha
     * @param toA     final alpha
     */
    public static void fade(View v, float fromA, float toA) {
        fadeAlpha(v, fromA, toA, 600);
    }

    /**
     * Fade a view in/out.
     * @param v       the view
     * @param fromA   initial alpha
     * @param toA     final alpha
     * @param ms      animation duration in milliseconds
     */
    public static void fadeAlpha(View v, float fromA, float toA, int ms) {
        Animation fade = new AlphaAnimation(fromA, toA);
        // Keeps the final alpha once the animation ends; without it the view would jump back to
        // its original opacity.
        fade.setFillAfter(true);
        fade.setDuration(ms);
        v.startAnimation(fade);
    }

    public static void animateIn(Context ctx, View view, final Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
        // Overrides whatever duration the anim resource declares.
        animation.setDuration(250);

        if (listener != null) {
            animation.setAnimationListener(listener);
        }

        view.startAnimation(animation);
    }

    public static void animateOut(Context ctx, View view, final Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_right);
        animation.setDuration(250);

        if (listener != null) {
            animation.setAnimationListener(listener);
        }

        view.startAnimation(animation);
    }

    public static void spin(View v) {
        // Pivots at the view's centre, with linear timing for a constant speed of one turn per
        // second. It repeats until the view's animation is cleared or replaced.
        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        v.startAnimation(rotate);
    }


    public static void wobble(View view, Animator.AnimatorListener listener) {
        // The interpolator gives sin(6πt)·e^(−2t): three swings that shrink over time and end at
        // 0, so the view comes back to its starting x. At t = 1/12 the value is about 0.85, so the
        // view sits roughly 85 px left; negative values move it right.
        TimeInterpolator intp = t -> (float) (Math.sin(3 * t * 2 * Math.PI) * Math.exp(-t * 2));
        ViewPropertyAnimator animation = view.animate();
        animation.xBy(-100);
        animation.setInterpolator(intp);
        animation.setDuration(1000);
        if (listener != null) {
            animation.setListener(listener);
        }
        animation.start();
    }
}
