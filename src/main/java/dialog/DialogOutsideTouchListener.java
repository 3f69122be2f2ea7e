package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Listener that detects touches outside of the dialog's content bounds and forwards
 * them to the dialog.
 */
public class DialogOutsideTouchListener implements View.OnTouchListener {

    private final int insetTop, insetLeft, touchSlop;
    private final Dialog dialog;

    public DialogOutsideTouchListener(Dialog dialog, Rect outsets) {
        this.dialog = dialog;
        this.insetLeft = outsets.left;
        this.insetTop = outsets.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        final View decor = view.findViewById(android.R.id.content);
        final int left = insetLeft + decor.getLeft();
        final int right = left + decor.getWidth();
        final int top = insetTop + decor.getTop();
        final int bottom = top + decor.getHeight();

        final RectF bounds = new RectF(left, top, right, bottom);
        if (bounds.contains(ev.getX(), ev.getY())) {
            return false;
        }

        final MotionEvent copyEv = MotionEvent.obtain(ev);

        // A lift outside the content is reported as an outside touch
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            copyEv.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Report a down event just outside the window's top-left corner
            copyEv.setAction(MotionEvent.ACTION_DOWN);
            copyEv.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        view.performClick();

        return dialog.onTouchEvent(copyEv);
    }
}
