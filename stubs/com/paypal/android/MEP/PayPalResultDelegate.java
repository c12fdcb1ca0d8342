/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) result callback. MPL is a billing service
 * that can't be had here; see PayPal for the stand-in, which never reports a payment.
 */
package com.paypal.android.MEP;

import java.io.Serializable;

public interface PayPalResultDelegate extends Serializable {

    void onPaymentSucceeded(String payKey, String paymentStatus);

    void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
