/*
 * Gives subclasses a slide-up entry animation that runs once per position: animateItem animates
 * only positions beyond the highest already animated, so scrolling back does not replay it.
 */
package app.adapters;

import com.obratra.android.R;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseListAdapter extends RecyclerView.Adapter {
    /**
     * Starts at -1 so that position 0 also animates.
     */
    private int lastAnimatedPosition = -1;

    void animateItem(Context context, View row, int position) {
        if (context == null || row == null) return;

        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_slide_up);
            row.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }
}
