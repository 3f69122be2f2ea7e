/*
 * Shows an error dialog built by create or createWithAction: the title is set only when it is
 * non-empty, the action button runs the stored Runnable and the contact button opens a
 * ContactDialog. The constructor fills in defaults, so a null action makes the button dismiss the
 * dialog and null button text falls back to the OK string. Views are looked up after
 * setContentView, and any view the layout lacks is skipped.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratra.android.R;

public class ErrorDialog extends BaseDialog {

	private final Context context;
	private final String title;
	private final String buttonText;
	private final Runnable action;

	public ErrorDialog(Context context, String title, Runnable action, String buttonText) {
		super(context);
		this.context = context;
		// title must not be null, since toUpperCase is called on it; the default locale applies.
		this.title = title.toUpperCase();

		if (action != null) {
			this.action = action;
		} else {
			this.action = this::dismiss;
		}

		if (buttonText != null) {
			this.buttonText = buttonText;
		} else {
			this.buttonText = context.getString(R.string.action_ok);
		}
	}

	private void onActionClicked(View target) {
		action.run();
	}

	private void onContactClicked(View target) {
		ContactDialog.create(context).show();
	}

	public static ErrorDialog create(Context context, String title) {
		return new ErrorDialog(context, title, null, null);
	}

	public static ErrorDialog createWithAction(Context context, String title, Runnable action, String buttonText) {
		return new ErrorDialog(context, title, action, buttonText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog2);

		if (!title.isEmpty()) {
			TextView intro = findViewById(R.id.title);
			if (intro != null) {
				intro.setText(title);
			}
		}

		Button action = findViewById(R.id.actionButton);
		if (action != null) {
			action.setText(buttonText);
			action.setOnClickListener(this::onActionClicked);
		}

		Button contactButton = findViewById(R.id.contactButton);
		if (contactButton != null) {
			contactButton.setOnClickListener(this::onContactClicked);
		}
	}
}
