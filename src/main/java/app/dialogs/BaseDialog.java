/*
 * Gives every subclass the drop-from-top window animation by setting it on the window during
 * construction.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.obratra.android.R;

public abstract class BaseDialog extends AlertDialog {

	public BaseDialog(Context context) {
		super(context);

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromTop;
	}
}
