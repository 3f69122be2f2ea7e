/*
 * Reports a failure with an optional title and detail, and offers back, retry and contact actions.
 * Back and retry notify the RetryListener and then dismiss; contact opens a ContactDialog on top
 * of this one without closing it. setMessage can replace the retry button's label either before or
 * after the dialog is created.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import callback.RetryListener;

import com.obratra.android.R;

public class RetryDialog extends BaseDialog {

	private final Context context;
	private final String title;
	private final String detail;

	private Button retryButton = null;
	/**
	 * Zero means the layout's own retry label is kept.
	 */
	private int messageResId = 0;
	private RetryListener listener = null;

	public RetryDialog(Context context, RetryListener listener, String title, String detail) {
		super(context);

		this.context = context;
		this.listener = listener;

		this.title = title;
		this.detail = detail;
	}

	private void onBackClicked(View target) {
		if (listener != null) {
			listener.onBack();
		}

		dismiss();
	}

	private void onRetryClicked(View target) {
		if (listener != null) {
			listener.onRetry();
		}

		dismiss();
	}

	private void onContactClicked(View target) {
		// Uses create() so that the contact dialog holds the context its dial and email buttons
		// need.
		ContactDialog.create(context).show();
	}

	public static RetryDialog create(Context context, RetryListener listener, String title, String detail) {
		return new RetryDialog(context, listener, title, detail);
	}

	/**
	 * Before onCreate the button is still null, so the id is only stored and applied there; after
	 * onCreate the label changes at once.
	 */
	public void setMessage(int messageResId) {
		this.messageResId = messageResId;

		if (retryButton != null) {
			retryButton.setText(context.getString(messageResId));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retry_dialog);

		Button back = findViewById(R.id.backButton);
		if (back != null) {
			back.setOnClickListener(this::onBackClicked);
		}

		retryButton = findViewById(R.id.retryButton);
		if (retryButton != null) {
			if (messageResId != 0) {
				retryButton.setText(context.getString(messageResId));
			}

			retryButton.setOnClickListener(this::onRetryClicked);
		}

		Button contactButton = findViewById(R.id.retryContactButton);
		if (contactButton != null) {
			contactButton.setOnClickListener(this::onContactClicked);
		}

		//set the title and detail fields
		TextView titleText = findViewById(R.id.retryTitle);
		// A null title or detail sets its view to GONE, so the view takes up no space.
		if (titleText != null) {
			if (title != null) {
				titleText.setText(title);
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
			}
		}

		TextView detailText = findViewById(R.id.detail);
		if (detailText != null) {
			if (detail != null) {
				detailText.setText(detail);
				detailText.setVisibility(View.VISIBLE);
			} else {
				detailText.setVisibility(View.GONE);
			}
		}
	}
}
