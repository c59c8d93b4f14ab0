/*
 * Defines the contract that each payment method implements: a display name that needs a Context, a
 * numeric channel type, a purchase that returns a bolts Task, and a release step. The channel
 * field is package-private, so only code in this package can assign it.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;

import com.ixtefen.pay.android.data.GGPayment;

import java.io.Serializable;

import bolts.Task;

/**
 * A way the game can be paid through: its name and channel type, one purchase at a time, and the resources it holds
 * until release.
 */
public abstract class BasePayment implements Serializable {
    /** The server's channel this payment sells through, when the game picked one from the channel list. */
    GGPayment.PaymentChannel channel;

    public abstract String getChannelName(Context context);

    public abstract int getChannelType();

    /**
     * Package-private, so only code in this package can free a payment's resources.
     */
    abstract void release();

    /**
     * Returns a bolts Task whose outcome PaymentRequest.toResult turns into a JsonResult.
     */
    abstract Task purchase(Activity activity, PaymentSession session, String productId);

    public GGPayment.PaymentChannel getChannel() {
        return channel;
    }
}
