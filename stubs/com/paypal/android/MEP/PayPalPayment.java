/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) payment description. MPL is a billing
 * service that can't be had here; the stand-in only holds what the app sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

    private String mCurrencyType;
    private String mRecipient;
    private BigDecimal mSubtotal;
    private int mPaymentType;
    private PayPalInvoiceData mInvoiceData;
    private String mMerchantName;
    private String mCustomID;
    private String mMemo;

    public void setCurrencyType(String currencyType) {
        mCurrencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        mRecipient = recipient;
    }

    public void setSubtotal(BigDecimal subtotal) {
        mSubtotal = subtotal;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        mInvoiceData = invoiceData;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public void setCustomID(String customID) {
        mCustomID = customID;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }
}
