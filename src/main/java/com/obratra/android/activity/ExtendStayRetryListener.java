/*
 * Routes the retry dialog's buttons back to the activity: back runs the activity's back handling,
 * and retry resends the request kept by the response handler.
 */
package com.obratra.android.activity;

import callback.RetryListener;

class ExtendStayRetryListener implements RetryListener {

	private final ExtendStayResponseHandler responseHandler;
	ExtendStayRetryListener(ExtendStayResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	@Override
	public void onBack() {
		responseHandler.activity.onBackPressed();
	}

	@Override
	public void onRetry() {
		responseHandler.activity.sendExtendRequest(responseHandler.request);
	}
}
