/*
 * Receives the reply to the extension tariff request for one ExtendStayActivity, keeping the
 * activity and the original request so a retry can resend it unchanged. A result goes straight to
 * handleTariffDetails, and a transport error shows a retry dialog wired through
 * ExtendStayRetryListener.
 */
package com.obratra.android.activity;

import app.data.ApiClient;
import app.dialogs.RetryDialog;

import callback.RetryListener;

import com.obratra.android.R;
import com.obratra.android.io.Request.ExtendStayRequest;

class ExtendStayResponseHandler implements ApiClient.ApiCallback {

	final ExtendStayActivity activity;
	final ExtendStayRequest request;

	ExtendStayResponseHandler(ExtendStayActivity activity, ExtendStayRequest request) {
		this.activity = activity;
		this.request = request;
	}

	@Override
	public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult) {
		RetryListener retryListener = new ExtendStayRetryListener(this);
		RetryDialog.create(activity, retryListener, activity.getString(R.string.RestCallError_Message), activity.getString(R.string.error_btn_retry)).show();
	}

	@Override
	public void receivedResult(String result, ApiClient.ApiResult apiResult) {
		activity.handleTariffDetails(result);
	}
}
