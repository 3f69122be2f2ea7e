/*
 * Offers support by phone or email: the intro text states both, with the number and the address in
 * bold, and the two buttons hand off to the system dialer or to an email app chooser. Neither
 * button dismisses the dialog.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratra.android.R;

public class ContactDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Set only by create(); when it is null, the dial and email helpers return without doing
	 * anything, so a dialog built with the bare constructor has buttons that do nothing.
	 */
	private Context context = null;

	public ContactDialog(Context context) {
		super(context);
	}

	private void dialSupportNumber() {
		if (context == null) return;

		String uri = String.format("tel:%s", "01632960000");
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	private void emailSupport() {
		if (context == null) return;

		// SENDTO with a bare mailto: URI limits the chooser to email apps, and the recipient goes
		// into EXTRA_EMAIL as a one-element array.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"help@contact.example"});

		context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

	public static ContactDialog create(Context context) {
		ContactDialog message = new ContactDialog(context);
		message.context = context;

		return message;
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.emailButton:
				emailSupport();
				break;
			case R.id.callButton:
				dialSupportNumber();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_dialog);

		TextView intro = findViewById(R.id.introText);
		if (intro != null) {
			final String telNumber = "01632960000";
			final String email = "help@contact.example";

			String emailFormatString = getContext().getString(R.string.contact_intro);
			String emailMessage = String.format(emailFormatString, telNumber, email);
			SpannableStringBuilder emailSpannable = new SpannableStringBuilder(emailMessage);

			// Each bold span covers the first place the value occurs in the formatted text, with
			// an exclusive end: if the text read "Call N" and N had 11 characters, the span would
			// run from 5 to 16.
			int telStartIndex = emailMessage.indexOf(telNumber);
			int telEndIndex = (telStartIndex + telNumber.length());
			emailSpannable.setSpan(new StyleSpan(Typeface.BOLD), telStartIndex, telEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int emailStartIndex = emailMessage.indexOf(email);
			int emailEndIndex = (emailStartIndex + email.length());
			emailSpannable.setSpan(new StyleSpan(Typeface.BOLD), emailStartIndex, emailEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			intro.setText(emailSpannable);
		}

		Button emailButton = findViewById(R.id.emailButton);
		if (emailButton != null) {
			emailButton.setOnClickListener(this);
		}

		Button callButton = findViewById(R.id.callButton);
		if (callButton != null) {
			callButton.setOnClickListener(this);
		}
	}
}
