/*
 * Consumes a subscription purchase by token once BillingClient finishes connecting. It uses the
 * client held in sdk.billingClient, and only logs each outcome without notifying any caller.
 */
package com.beldelin.platform.android.google;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.beldelin.platform.android.BeldelinUtil;

/** Once the billing library connects, consumes the subscription purchase. */
class ConsumeSubsConnectionListener implements BillingClientStateListener {
    private final GooglePlaySdk sdk;
    private final String purchaseToken;

    ConsumeSubsConnectionListener(GooglePlaySdk sdk, String purchaseToken) {
        this.sdk = sdk;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        BeldelinUtil.logd("beldelin.GooglePlaySdk", "consumeSubs setup:" + result.getResponseCode());
        // Response code 0 is OK. For any other setup result nothing is consumed and no retry is
        // made.
        if (result.getResponseCode() == 0) {
            sdk.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult consumed, String token) {
                            // The consume result is only logged. No listener of the caller learns
                            // whether it succeeded.
                            BeldelinUtil.logd("beldelin.GooglePlaySdk", "consumeSubs:" + consumed.getResponseCode() + ":" + token);
                        }
                    });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect is logged only, with no reconnect, so the consume must be started again by
        // calling consumeSubs.
        BeldelinUtil.logd("beldelin.GooglePlaySdk", "consumeSubs disconnected");
    }
}
