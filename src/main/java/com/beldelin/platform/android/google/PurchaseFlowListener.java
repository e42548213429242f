package com.beldelin.platform.android.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

import com.beldelin.platform.android.BeldelinToastUtil;

import java.util.List;

/**
 * Once the billing service is bound, starts the store's buy screen for the order; its result
 * comes back through onActivityResult with the request code.
 */
class PurchaseFlowListener implements GooglePlaySdk.FinishedListener<List<Purchase>> {
    private final GooglePlaySdk sdk;
    private final String skuType;
    private final String orderId;
    private final int requestCode;
    private final Activity activity;

    PurchaseFlowListener(GooglePlaySdk sdk, String skuType, String orderId, int requestCode, Activity activity) {
        this.sdk = sdk;
        this.skuType = skuType;
        this.orderId = orderId;
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onFinished(int retCode, String retMsg, List<Purchase> purchases) {
        BeldelinToastUtil.hideProgressDialog();
        try {
            if (retCode == 0) {
                // The order id names the item and is its developer payload.
                Bundle buyIntent = sdk.getBuyIntentBundle(activity.getPackageName(), orderId, orderId, new Bundle(), skuType);
                if (buyIntent.getInt("RESPONSE_CODE") == 0) {
                    PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
                    return;
                }
                retCode = buyIntent.getInt("RESPONSE_CODE");
            }
        } catch (Exception e) {
            retCode = 6;
        }
        if (sdk.pendingListener != null) {
            sdk.postResult(sdk.pendingListener, retCode, null);
        }
    }
}
