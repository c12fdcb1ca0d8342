/*
 * Stand-in for the PayPal Mobile Payments Library (MPL) invoice. MPL is a billing service that
 * can't be had here; the stand-in only holds what the app sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PayPalInvoiceData {

    private final ArrayList<PayPalInvoiceItem> mInvoiceItems = new ArrayList<PayPalInvoiceItem>();
    private BigDecimal mTax;

    public void setTax(BigDecimal tax) {
        mTax = tax;
    }

    /** The live list of lines; callers add to it. */
    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return mInvoiceItems;
    }
}
