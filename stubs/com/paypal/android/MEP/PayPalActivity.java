/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) checkout screen. MPL is a billing service
 * that can't be had here, so no payment is ever made: the screen closes at once with
 * RESULT_CANCELED. Only a test can make it answer paid, through setTestPayKey.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {

    private static String sTestPayKey;

    /** For tests only: a non-null pay key makes the next checkouts answer RESULT_OK with it. */
    public static void setTestPayKey(String payKey) {
        sTestPayKey = payKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sTestPayKey != null) {
            setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", sTestPayKey));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
