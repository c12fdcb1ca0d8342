package com.pribenex.tracker.task;

import android.content.Context;

import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Delegate handed to PayPal checkout. The payment outcome reaches the calling activity through
 * onActivityResult (RESULT_OK with the pay key, RESULT_CANCELED, or 2 with the error), which does
 * all the work, so these callbacks do nothing.
 */
public class ResultDelegate implements PayPalResultDelegate {

	private static final long serialVersionUID = 1L;

	// The delegate is Serializable; the calling context is not carried along.
	private transient Context context;

	public ResultDelegate(Context context) {
		this.context = context;
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
	}
}
