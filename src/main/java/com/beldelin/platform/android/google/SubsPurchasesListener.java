/*
 * Runs after the bind attempt and, on success, reports each owned subscription to
 * BeldelinOrderListUtil.platFormPurchase on a new thread, with one report bundle per purchase. A
 * failed bind returns without telling anyone.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.beldelin.platform.android.BeldelinOrderListUtil;

import java.util.List;

/** Once the billing service is bound, reports each owned subscription with the given values. */
class SubsPurchasesListener implements GooglePlaySdk.FinishedListener<List<Purchase>> {
    private final GooglePlaySdk sdk;
    private final Activity activity;
    private final Bundle bundle;

    SubsPurchasesListener(GooglePlaySdk sdk, Activity activity, Bundle bundle) {
        this.sdk = sdk;
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void onFinished(int retCode, String retMsg, List<Purchase> purchases) {
        if (retCode != 0) {
            return;
        }
        // The query and the reports run on a fresh thread, not the caller's.
        new Thread() {
            @Override
            public void run() {
                for (Purchase purchase : sdk.getPurchases(activity, BillingClient.SkuType.SUBS)) {
                    // Each report starts as a copy of the given bundle, so the caller's bundle
                    // never gains these keys and each purchase's values stay in its own report.
                    Bundle report = new Bundle(bundle);
                    report.putString("channel", "googleplay");
                    report.putString("signture_data", purchase.getOriginalJson());
                    report.putString("signture", purchase.getSignature());
                    report.putString("subscription", "new");
                    report.putString("purchaseToken", purchase.getToken());
                    BeldelinOrderListUtil.getInstance(activity).platFormPurchase(report);
                }
            }
        }.start();
    }
}
