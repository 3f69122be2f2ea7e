package com.obratra.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/** Spinner for selecting vehicles. When it holds at most one item, a tap runs the registered
 * empty click action instead of opening the spinner. */
public final class VehicleSpinner extends AppCompatSpinner
{
    /** If not null then the spinner will ignore click events while it holds at most one item - and run
     * this action instead */
    private Runnable emptyClickAction;

    public VehicleSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean performClick()
    {
        final Runnable emptyAction = emptyClickAction;
        if (getCount() <= 1 && emptyAction != null)
        {
            // At most one item in spinner - invoke custom behaviour instead
            emptyAction.run();
            return true;
        }
        return super.performClick();
    }

    public final void setEmptyClickAction(Runnable action)
    {
        this.emptyClickAction = action;
    }
}
