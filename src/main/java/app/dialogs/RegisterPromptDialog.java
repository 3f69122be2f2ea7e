/*
 * Asks the user to register: the register button starts RegisterActivity and then closes the
 * prompt, while cancel only closes it. Build it with create(), because only create() stores the
 * activity that the register button launches from; with the plain constructor that button only
 * dismisses.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obratra.android.R;
import com.obratra.android.activity.RegisterActivity;

public class RegisterPromptDialog extends BaseDialog implements View.OnClickListener {

	private Activity activity = null;

	public RegisterPromptDialog(Context context) {
		super(context);
	}

	public static RegisterPromptDialog create(Activity activity) {
		RegisterPromptDialog prompt = new RegisterPromptDialog(activity);
		prompt.activity = activity;

		return prompt;
	}

	private void openRegister() {
		if (activity != null) {
			// The intent is built with the dialog's context and started from the stored activity.
			activity.startActivity(new Intent(getContext(), RegisterActivity.class));
		}
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.registerButton:
				openRegister();
				dismiss();
				break;
			case R.id.registerCancelButton:
				dismiss();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_prompt_dialog);

		Button registerButton = findViewById(R.id.registerButton);
		if (registerButton != null) {
			registerButton.setOnClickListener(this);
		}
		Button registerCancelButton = findViewById(R.id.registerCancelButton);
		if (registerCancelButton != null) {
			registerCancelButton.setOnClickListener(this);
		}
	}
}
