/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) invoice line. MPL is a billing service that
 * can't be had here; the stand-in only holds what the app sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {

    private String mName;
    private String mID;
    private BigDecimal mTotalPrice;
    private BigDecimal mUnitPrice;

    public void setName(String name) {
        mName = name;
    }

    public void setID(String id) {
        mID = id;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        mTotalPrice = totalPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        mUnitPrice = unitPrice;
    }
}
