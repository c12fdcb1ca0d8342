/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) checkout button. MPL is a billing service
 * that can't be had here; this is a plain labelled button whose click listener the app sets.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckoutButton extends LinearLayout {

    public CheckoutButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFC439);
        TextView label = new TextView(context);
        label.setText("Pay with PayPal");
        label.setTextColor(Color.BLACK);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label);
    }
}
