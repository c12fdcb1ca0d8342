/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) entry point. MPL is a billing service that
 * can't be had here, and this stand-in always answers unpaid: the library never reports itself
 * initialized, and checkout opens PayPalActivity, which cancels.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

    private static PayPal sInstance;

    private String mAppID;
    private int mServer;
    private String mLanguage;
    private int mFeesPayer;
    private boolean mShippingEnabled;
    private boolean mDynamicAmountCalculationEnabled;

    private PayPal(String appID, int server) {
        mAppID = appID;
        mServer = server;
    }

    /** The instance made by initWithAppID, or null before it. */
    public static PayPal getInstance() {
        return sInstance;
    }

    public static PayPal initWithAppID(Context context, String appID, int server) {
        sInstance = new PayPal(appID, server);
        return sInstance;
    }

    public boolean isLibraryInitialized() {
        return false;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setFeesPayer(int feesPayer) {
        mFeesPayer = feesPayer;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        mShippingEnabled = shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        mDynamicAmountCalculationEnabled = enabled;
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    /** The intent of the checkout screen; its result arrives in onActivityResult. */
    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        return new Intent(context, PayPalActivity.class);
    }
}
