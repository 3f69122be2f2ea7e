package com.obratra.android.ui;

import callback.FadeViewProvider;
import callback.MapControl;

import app.core.ActivityHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obratra.android.R;
import com.obratra.android.objects.Dimensions;

import java.util.ArrayList;

public class SlideUpFragment extends Fragment {


    private MapControl listener;
    //***** Variables **********************************************
    public  boolean              visible = false;
    public  Integer[]            snapHeights = null;
    public  int                  snapIndex = -1;                // Snap point currently selected
    private ConstraintLayout     sliderLayout = null;      // Slider container
    private ImageView shadowView = null;
    private RelativeLayout touchArea = null;

    private View.OnTouchListener touchListener = this::handleSliderTouch;   // Get notified for touches on slider
    private float                touchStartY = 0;
    private int                  downHeight = 0;               // Slider height when touched
    private int                  currentHeight = 0;            // Current slider height
    private int                  swipeDirection = 0;           // 1 = up, -1 = down, 0 = static
    private Fragment             contentFragment = null;

    private Float fadeAlpha = 0.0F;
    private int savedSnapIndex = 0;


    // ***** Event listeners **************************************
    private boolean handleSliderTouch(View v, MotionEvent event)
    {
        // Finger is dragging the slider
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int dy  = (int)(event.getY() - touchStartY); // Y bigger = finger moved down
            currentHeight = getSliderHeight();
            int newh = currentHeight - dy;               // Y bigger = height smaller
            setSliderHeight(newh);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downHeight = getSliderHeight();
            currentHeight = downHeight;
            touchStartY = event.getY();
            return false;
        }
        // Finger has stopped touching slider - figure out where to take us
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (Math.abs(downHeight - getSliderHeight()) < 10)
            {
                return false;
            }
            if (event.getY() < touchStartY)
                this.swipeDirection = 1;
            else
                this.swipeDirection = -1;

            snapToNearest();

            return true;
        }
        return false;
    }

    /**
     * Sets new slider height
     * WARNING: If slider changes size we need update overlay view alpha (transparency)
     * @param newHeight Total height as e.g. 200px
     */
    private void setSliderHeight(int newHeight)
    {
        ViewGroup.LayoutParams lp = sliderLayout.getLayoutParams();
        lp.height = newHeight;
        sliderLayout.setLayoutParams(lp);
        updateFadeAlpha();
    }

    /**
     * Inflates the slider layout and sets up snap points and touch handling
     * @param inflater The LayoutInflater used to inflate the layout
     * @param container Parent view used to generate the layout params
     * @param savedInstanceState Saved state, if any
     * @return The View for the fragment's UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_slide_up, container, false);
        ActivityHelper.applyWindowInsets(v, false, true, false, false);
        computeSnapHeights();
        sliderLayout = v.findViewById(R.id.swipe_panel);
        setupTouchArea(v);
        snapTo(0);
        return v;
    }

    public void setListener (MapControl listener)
    {
        this.listener = listener;
    }

    /**
     * Create an array with all snap points for quick lookup
     * There are 2 or 3 snap points all in pixels
     */
    private void computeSnapHeights()
    {
        // Pixel values of some useful heights
        int hStart   = ActivityHelper.dpToPx(getActivity(), 124);
        int hScreen  = ActivityHelper.getDisplayMetrics().heightPixels - Dimensions.getActionBarHeight(getContext());
        int h60pc    = (int)Math.round(hScreen * 0.6);
        int hEnter   = ActivityHelper.dpToPx(getActivity(), 355);
        int hEnter60 = (h60pc < hEnter) ? hEnter : h60pc;
        int hFull    = hScreen + ActivityHelper.dpToPx(getActivity(),16);

        ArrayList<Integer> heights = new ArrayList<>();
        heights.add(hStart);
        heights.add(hEnter60);
        if (hFull > hEnter60) {
            heights.add(hFull);
        }

        snapHeights = heights.toArray(new Integer[heights.size()]);
    }

    /**
     * Called when user has touched then finally released the slider - figure out where to take them
     */
    private void snapToNearest()
    {
        int sh = getSliderHeight();
        snapIndex = -1;

        // Find highest one we are still lower than
        if (sh <= snapHeights[0])
        {
            snapTo(0);
            return;
        }
        if (sh > snapHeights[snapHeights.length-1])
        {
            snapTo(snapHeights.length-1);
            return;
        }
        if (swipeDirection > 0)
        {
            // Going up
            for (int i = 0; i < snapHeights.length; i++)
            {
                if (snapHeights[i] > sh)
                {
                    snapTo(i);
                    return;
                }
            }
        }
        else {
            // Going down
            for (int i = snapHeights.length - 1; i >= 0; i--)
            {
                if (snapHeights[i] < sh)
                {
                    snapTo(i);
                    return;
                }
            }
        }
    }

    /**
     * Called when slider changed size to set the transparency of the hidden view
     */
    private void updateFadeAlpha() {
        if (contentFragment == null || !(contentFragment instanceof FadeViewProvider)) {
            return;
        }
        FadeViewProvider fvp = (FadeViewProvider)contentFragment;
        View fadeView = fvp.getFadeView();

        if (fadeView == null) {
            return;
        }

        int sliderHeight = currentHeight;
        int enterHeight = snapHeights[1];
        int startHeight = snapHeights[0];

        float alpha = 0.0F; // Default: Start with full transparency

        // Alpha = slider height above the first snap point / distance between first and second snap point
        sliderHeight -= startHeight;
        enterHeight -= startHeight;

        if (sliderHeight > enterHeight) {
            // Set it to 1
            alpha = 1.0F;
        } else if (sliderHeight <= 0) {
            // Set it 0
            alpha = 0.0F;
        } else {
            // Set it proportionally to the slider height
            alpha = (float) sliderHeight / enterHeight;
        }

        Animation anime = new AlphaAnimation(fadeView.getAlpha(), alpha);
        anime.setDuration(0);
        anime.setFillAfter(true);
        fadeView.startAnimation(anime);
        fadeView.invalidate();
        fadeAlpha = alpha;

    }

    /**
     * Smoothly animate from start height to final
     * @param from Starting height e.g. 100px
     * @param to   New height wanted e.g. 300px
     */
    private void animateHeight(int from, final int to)
    {
        if (sliderLayout == null)
        {
            return;
        }
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.addUpdateListener(this::applySliderHeight);
        va.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator anim)
            {
                if (shadowView != null) {
                    shadowView.setVisibility((visible ? View.VISIBLE : View.GONE));
                }
                super.onAnimationEnd(anim);
                currentHeight = to;
                updateFadeAlpha();
            }
        });
        va.setDuration(150);
        va.start();
    }

    /**
     * Initialise touch area fragment
     */
    private void setupTouchArea(View root)
    {
        touchArea = root.findViewById(R.id.content_area);
        if (touchArea != null) {
            touchArea.setOnTouchListener(this::handleTouchAreaTouch);
        }

    }

    //***** Helpers **********************************************
    /**
     * Returns current height of slider IN PIXELS
     */
    private int getSliderHeight()
    {
        ViewGroup.LayoutParams layoutParams = sliderLayout.getLayoutParams();
        return layoutParams.height;
    }

    private void applySliderHeight(ValueAnimator update)
    {
        int newHeight = (Integer)update.getAnimatedValue();
        ViewGroup.LayoutParams lp = sliderLayout.getLayoutParams();
        lp.height = newHeight;
        sliderLayout.setLayoutParams(lp);
    }

    /**
     * Called when user touches the 'touchArea' area
     */
    private boolean handleTouchAreaTouch(View v, MotionEvent event)
    {
        // Finger is dragging the slider
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int dy  = (int)(event.getY() - touchStartY); // Y bigger = finger moved down
            int newh = currentHeight - dy;               // Y bigger = height smaller
            setSliderHeight(newh);
            currentHeight = getSliderHeight();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downHeight = getSliderHeight();
            currentHeight = downHeight;
            touchStartY = event.getY();
            return true;
        }
        // Finger has stopped touching slider - figure out where to take us
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (Math.abs(downHeight - getSliderHeight()) < 10)
            {
                return false;
            }
            if (event.getY() < touchStartY)
                this.swipeDirection = 1;
            else
                this.swipeDirection = -1;

            snapToNearest();

            return true;
        }
        return false;
    }

    /**
     *
     * @return True if the fragment could be displayed
     */
    public boolean showContent(Fragment fragment, String tag)
    {
        if (fragment == null || touchArea == null) {
            return false;
        }
        show();
        touchArea.setVisibility(View.VISIBLE);
        contentFragment = fragment;
        FragmentManager manager = null;
        try {
            manager = getChildFragmentManager();
        } catch (IllegalStateException ex) {
            return false;
        }
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.content_area, fragment, tag);
        try {
            transaction.commitNow();
            return true;
        } catch (Exception ex) {
            return false;

        }
    }

    /**
     * Show fragment and restore the saved snap position
     */
    public void show()
    {
        snapTo(0);
        visible = true;
        if (getView() == null)
        {
            return;
        }
        getView().setVisibility(View.VISIBLE);
        snapTo(savedSnapIndex);
    }

    /**
     * Raise slider to specified snap point only if currently lower
     * @param newIndex Index into snap point array
     */
    public void raiseToSnap(int newIndex)
    {
        if (snapIndex >= newIndex)
            return;

        snapTo(newIndex);
    }

    /**
     * Slide slider to specified snap position
     * @param index Index into snap point array; out of range means the highest one
     */
    public void snapTo(int index)
    {
        if (sliderLayout == null) {
            return;
        }
        if (index == snapIndex) {
            return;
        }
        if (index < 0 || index > snapHeights.length-1)
        {
            index = snapHeights.length - 1;
        }
        int newh = snapHeights[index];
        if (sliderLayout.getLayoutParams().height == newh)
        {
            return;
        }
        animateHeight(sliderLayout.getLayoutParams().height, newh);
        snapIndex = index;
    }

    /**
     * Collapse slider
     */
    public void collapse() {
        snapTo(0);
    }

    /**
     * Hide our view and associated touchable area
     */
    public void hide()
    {
        if (getView() == null)
        {
            return;
        }
        savedSnapIndex = snapIndex;
        snapTo(0);
        visible = false;
        getView().setVisibility(View.INVISIBLE);

    }

}
