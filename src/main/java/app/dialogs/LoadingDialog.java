/*
 * Shows a spinner dialog that cannot be cancelled while work runs, and can disable a view for that
 * time. showFor disables the view, remembers it and shows the dialog. Until allowDismiss sets the
 * flag, the dialog ignores back presses, swallows plain dismiss calls and consumes touches. After
 * that, dismiss re-enables the remembered view and closes the dialog.
 */
package app.dialogs;

import app.core.ViewAnimations;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obratra.android.R;

public class LoadingDialog extends Dialog {

    /**
     * Gate checked by dismiss and onTouchEvent. Only allowDismiss sets it, and nothing here resets
     * it.
     */
    private boolean dismissAllowed = false;

    private View target = null;

    public LoadingDialog(Context context) {
        super(context);
    }



    public static LoadingDialog showFor(Context context, View view) {

        view.setEnabled(false);

        LoadingDialog dialog = new LoadingDialog(context);
        dialog.target = view;

        dialog.show();

        return dialog;
    }


    @Override
    public void onBackPressed() {
        // Back presses are ignored; the dialog only closes after allowDismiss()
    }

    public void allowDismiss() {
        dismissAllowed = true;
        dismiss();
    }

    @Override
    public void dismiss() {

        // Before allowDismiss this does nothing, so cancel paths that go through dismiss leave the
        // dialog up.
        if (dismissAllowed) {
            if (target != null) {
                target.setEnabled(true);
            }
            super.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_loading_dialog);


        // A transparent window background leaves only the spinning image visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imageView = findViewById(R.id.imageView);
        if (imageView != null) {
            imageView.setBackgroundResource(android.R.color.transparent);
            ViewAnimations.spin(imageView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true while dismissal is blocked, consuming every touch so outside taps cannot
        // cancel. Afterwards Dialog's default handling applies.
        return !dismissAllowed || super.onTouchEvent(event);
    }
}
