/*
 * Shows a formatted, upper-cased title with a close button and calls the PermitListener's
 * permitUpdated each time the dialog is dismissed. onCreate inflates the view binding and fills in
 * the title, and only then installs the listeners, because the close handler reaches its button
 * through the binding.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.databinding.TitledDialogBinding;

import callback.PermitListener;

import com.obratra.android.R;
import com.obratra.android.objects.DeviceInfo;

import java.util.Locale;

public final class TitledDialog extends BaseDialog {

	private final String title;
	private final PermitListener refreshCallback;
	private TitledDialogBinding binding;

	public TitledDialog(Context context, String title, PermitListener callback) {
		super(context);
		this.title = title;
		this.refreshCallback = callback;
	}

	private void setupListeners() {
		setOnDismissListener(di -> onDismissed(this, di));

		binding.closeButton.setOnClickListener(view -> onCloseClicked(this, view));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.binding = TitledDialogBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		TextView titleText = binding.titleText;
		// The title is inserted into a format string resource and then upper-cased with the app's
		// locale from DeviceInfo, not with the device default.
		String formattedTitle = this.getContext().getString(R.string.string_title_special_dialog_format, this.title);
		Locale applicationLocale = DeviceInfo.getApplicationLocale(this.getContext());
		formattedTitle = formattedTitle.toUpperCase(applicationLocale);
		titleText.setText(formattedTitle);

		setupListeners();
	}

	/**
	 * Runs on every dismissal, whether it comes from the close button or from any other dismiss.
	 */
	private static final void onDismissed(TitledDialog dialog, DialogInterface it) {
		dialog.refreshCallback.permitUpdated();
	}

	private static final void onCloseClicked(TitledDialog dialog, View it) {
		dialog.dismiss();
	}
}
