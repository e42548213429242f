/*
 * Handles the outcome of a billing client connection for a subscription change. A failed setup or
 * a disconnect goes straight to the purchase listener. A successful setup stores that listener on
 * the shared sdk object. It then launches a flow that names the old purchase token and the
 * proration mode held in the static GooglePlaySdk.prorationMode.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.beldelin.platform.android.Beldelin;

/**
 * Once the billing library connects, starts the flow that replaces the subscription of the
 * purchase token, by the proration mode set; the result reaches the listener.
 */
class UpdateSubsConnectionListener implements BillingClientStateListener {
    private final GooglePlaySdk sdk;
    private final String purchaseToken;
    private final Activity activity;
    private final Beldelin.PurchaseListener listener;

    UpdateSubsConnectionListener(GooglePlaySdk sdk, String purchaseToken, Activity activity, Beldelin.PurchaseListener listener) {
        this.sdk = sdk;
        this.purchaseToken = purchaseToken;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Any non-zero response code counts as a failed setup: the code and debug message go to
        // the listener, and no flow is launched.
        if (result.getResponseCode() != 0) {
            listener.onComplete(result.getResponseCode(), result.getDebugMessage());
            return;
        }
        // Set before launchBillingFlow, because only a refused launch or an exception is reported
        // from this method itself.
        sdk.updateSubsListener = listener;
        try {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(purchaseToken)
                            .setReplaceSkusProrationMode(GooglePlaySdk.prorationMode).build())
                    .build();
            BillingResult launched = sdk.billingClient.launchBillingFlow(activity, params);
            // A non-zero launch code means the flow never opened, so the listener hears about it
            // here.
            if (launched.getResponseCode() != 0) {
                listener.onComplete(launched.getResponseCode(), launched.getDebugMessage());
            }
        } catch (RuntimeException e) {
            // An exception thrown while building the parameters or launching the flow becomes code
            // 5 with the exception's message.
            listener.onComplete(5, e.getMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reported as -1 whether or not a flow was already under way.
        listener.onComplete(-1, "Billing service disconnected");
    }
}
