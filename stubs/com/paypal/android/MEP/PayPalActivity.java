/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) checkout screen. MPL is a billing service
 * that can't be had here, so no payment is ever made: the screen closes at once with
 * RESULT_CANCELED.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
