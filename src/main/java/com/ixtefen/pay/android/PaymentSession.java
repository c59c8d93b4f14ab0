/*
 * Holds the state of one payment: the originating PaymentRequest and its price code are fixed at
 * construction, while the payment, the reason and the string extras are filled in by setters as
 * the payment proceeds. getPriceInfo returns the session's own PriceInfo object.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.HashMap;
import java.util.Map;

/**
 * One payment in progress: the game's request, the price code (currency) the game showed for it, the payment it goes
 * through, and the reason and limits the server gave when it refused it.
 */
public class PaymentSession {
    /**
     * priceCode is a public mutable field, so a change made through getPriceInfo is seen by every
     * holder of the session.
     */
    public static class PriceInfo {
        public String priceCode;
    }

    private final PaymentRequest request;
    private final PriceInfo priceInfo = new PriceInfo();
    private final Map<String, String> extras = new HashMap<>();
    private GGPayment payment;
    private String reason;

    /**
     * Builds a session with no request and no price code, so getPaymentRequest returns null for
     * it.
     */
    public PaymentSession() {
        this(null, null);
    }

    public PaymentSession(PaymentRequest request, String priceCode) {
        this.request = request;
        this.priceInfo.priceCode = priceCode;
    }

    public PaymentRequest getPaymentRequest() {
        return request;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public void setPayment(GGPayment payment) {
        this.payment = payment;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * A later put with the same key replaces the earlier value.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }
}
