package com.pribenex.tracker.task;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.R;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;

/**
 * Initializes the PayPal library off the UI thread, shows a progress dialog meanwhile, then swaps
 * the plain pay button for a PayPal checkout button. The listener receives that button, or null
 * when initialization fails.
 */
public class PayPalTask extends AsyncTask<String, String, PayPalTask.PaypalInitResult> {

	// server type
	private static final int server = 0;
	
	// This is the Client ID provided by PayPal
	private static final String appID = "YOUR_PAYPAL_APP_ID";

	// button style passed to the checkout button
	private static final int request = 1;

	// use for manage progress bar
	private DialogManageFrameActivity dialogContext;

	// pay by paypal event
	private Button paypalButton;

	private PayPalTaskListener payPalListener;

	public PayPalTask(final DialogManageFrameActivity dialogContext, final Button paypalButton, final PayPalTaskListener payPalListener) {
		super();
		this.dialogContext = dialogContext;
		this.paypalButton = paypalButton;
		this.payPalListener = payPalListener;
	}
	
	/**
	 * The settings below apply only when no instance exists yet, so a later task keeps whatever
	 * settings the first initialization chose.
	 */
	private void initLibrary() {
		PayPal pp = PayPal.getInstance();
		// If the library is already initialized, then we don't need to initialize it again.
		if(pp == null) {
			pp = PayPal.initWithAppID(dialogContext, appID, server);
			pp.setLanguage("zh_TW"); // Sets the language for the library.
			pp.setFeesPayer(0);
			pp.setShippingEnabled(false);
			pp.setDynamicAmountCalculationEnabled(false); // true if your application calculates the costs and fees.
		}
	}
	
	@Override
	protected PaypalInitResult doInBackground(String... params) {
		initLibrary();
		// Success is read from the library's own flag rather than from the init call, so an
		// instance that exists but is not initialized reports failure.
		return PayPal.getInstance().isLibraryInitialized()? PaypalInitResult.INITIALIZE_SUCCESS : PaypalInitResult.INITIALIZE_FAILURE;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Dismissed in onPostExecute for both results.
		dialogContext.showProgressDialog(R.string.progress_message_paypalInit, true);
	}

	@Override
	protected void onPostExecute(PaypalInitResult result) {
		super.onPostExecute(result);
		dialogContext.dismissProgress();
		// The dialog is dismissed before this check so it never stays up. If the activity is
		// finishing, no views are touched and the listener is not called.
		if (!dialogContext.isFinishing()) {

			CheckoutButton launchPaymentButton = null;
			switch (result) {
			case INITIALIZE_SUCCESS:
				// The checkout button is added to the same parent, so it takes the hidden button's
				// place. The parent must be a ViewGroup.
				paypalButton.setVisibility(View.GONE);
				PayPal pp = PayPal.getInstance();
				// Generate a PayPal checkout button instance.
				launchPaymentButton = pp.getCheckoutButton(dialogContext, request, 0);
				// Set the listener to the Button.
				launchPaymentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						payPalListener.onPayMoneyClickListener();
					}
				});

				((ViewGroup) paypalButton.getParent()).addView(launchPaymentButton);
				break;
			case INITIALIZE_FAILURE:
				dialogContext.showAlertDialog(null, R.string.error_paypalAck_initFail);
				break;
			}
					
			// Receives null on failure.
			payPalListener.onPayPalInitComplementListener(launchPaymentButton);
		}
	};

	enum PaypalInitResult {
		INITIALIZE_SUCCESS, INITIALIZE_FAILURE;
	}
	
	public interface PayPalTaskListener {
		public void onPayPalInitComplementListener(CheckoutButton checkoutButton);
		public void onPayMoneyClickListener();
	};

}
