/*
 * Shows a title-less prompt whose text comes from the constructor and forwards the user's choice
 * to a ConfirmationListener. The constructor only stores the listener and message; onCreate
 * inflates the layout and wires all three buttons to onClick, which routes each click by view id.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import callback.ConfirmationListener;

import com.obratra.android.R;

public class ActionDialog extends BaseDialog implements View.OnClickListener {

	private ConfirmationListener listener = null;
	private String message = null;

	public ActionDialog(Activity activity, ConfirmationListener listener, String message) {
		super(activity);

		this.listener = listener;
		this.message = message;
	}

	@Override
	public void onClick(View target) {
		// OK notifies the listener and then dismisses, cancel only notifies the listener, and the
		// close button dismisses without any callback.
		switch (target.getId()) {
			case R.id.actionCancelButton:
				if (listener != null) {
					listener.onCancel();
				}
				break;
			case R.id.closeButton:
				dismiss();
				break;
			case R.id.actionOkButton:
				if (listener != null) {
					listener.onConfirm();
					dismiss();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because a window feature can only be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_dialog);

		Button okButton = findViewById(R.id.actionOkButton);
		if (okButton != null) {
			okButton.setOnClickListener(this);
		}

		Button cancelButton = findViewById(R.id.actionCancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		Button closeButton = findViewById(R.id.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}

		if (message != null) {
			TextView intro = findViewById(R.id.title);
			if (intro != null) {
				intro.setText(message);
			}
		}
	}
}
