/*
 * Shows a message and an optional detail under either Yes/No or a single OK button, and records
 * the choice in the public confirmed flag instead of calling back. The static factories fill the
 * private fields before show() runs onCreate, which copies them into the layout and picks the
 * visible buttons from the ButtonSet.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.ActivityHelper;

import com.obratra.android.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Starts false; yes and OK set it true and cancel sets it false, each then dismissing, so the
	 * value is settled by the time the dialog closes.
	 */
	public boolean confirmed = false;

	private String message = "";
	private String detail = "";
	private ButtonSet buttons = ButtonSet.YesNo;

	public ConfirmDialog(Context context) {
		super(context);
	}

	public static ConfirmDialog create(Context context, String message, String detail) {
		ConfirmDialog dialog = new ConfirmDialog(context);
		// Upper-cased with the device's default locale, so "delete item?" is shown as "DELETE
		// ITEM?".
		dialog.message = message.toUpperCase();
		dialog.detail = detail;

		return dialog;
	}

	public static ConfirmDialog createWithButtons(Context context, String message, String detail, ButtonSet buttons) {
		ConfirmDialog dialog = create(context, message, detail);
		dialog.buttons = buttons;

		return dialog;
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.yesButton:
				confirmed = true;
				dismiss();
				break;
			case R.id.confirmCancelButton:
				confirmed = false;
				dismiss();
				break;
			case R.id.okButton:
				confirmed = true;
				dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);

		// An empty string means not set, so the layout's own text stays in place.
		if (!message.equals("")) {
			TextView intro = findViewById(R.id.messageText);
			if (intro != null) {
				intro.setText(message);
			}
		}

		if (!detail.equals("")) {
			TextView contactIntro = findViewById(R.id.contactIntro);
			if (contactIntro != null) {
				ActivityHelper.setText(contactIntro, detail);
			}
		}

		Button yesButton = findViewById(R.id.yesButton);
		if (yesButton != null) {
			yesButton.setOnClickListener(this);
		}

		Button okButton = findViewById(R.id.okButton);
		if (okButton != null) {
			okButton.setOnClickListener(this);
		}

		Button cancelButton = findViewById(R.id.confirmCancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		// All three buttons already have the click listener; this switch only hides the ones the
		// set does not use: YesNo hides OK, and Ok hides yes and cancel.
		switch (buttons) {
			case YesNo:
				if (okButton != null) {
					okButton.setVisibility(View.GONE);
				}

				if (yesButton != null) {
					yesButton.setVisibility(View.VISIBLE);
				}

				if (cancelButton != null) {
					cancelButton.setVisibility(View.VISIBLE);
				}

				break;
			case Ok:
				if (okButton != null) {
					okButton.setVisibility(View.VISIBLE);
				}

				if (yesButton != null) {
					yesButton.setVisibility(View.GONE);
				}

				if (cancelButton != null) {
					cancelButton.setVisibility(View.GONE);
				}

				break;
			default:
				break;
		}
	}


	public enum ButtonSet {
		YesNo,
		Ok,
	}
}
