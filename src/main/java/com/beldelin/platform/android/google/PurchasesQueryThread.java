/*
 * Runs the in-app purchase query on its own thread and posts the outcome through the SDK.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import java.util.List;

/** Queries the owned in-app purchases and hands them to the listener. */
class PurchasesQueryThread extends Thread {
    private final GooglePlaySdk sdk;
    private final Activity activity;
    private final GooglePlaySdk.FinishedListener<List<Purchase>> listener;

    PurchasesQueryThread(GooglePlaySdk sdk, Activity activity, GooglePlaySdk.FinishedListener<List<Purchase>> listener) {
        this.sdk = sdk;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The posted code is always 0, and the list is whatever getPurchases returns for the INAPP
        // type.
        sdk.postResult(listener, 0, sdk.getPurchases(activity, BillingClient.SkuType.INAPP));
    }
}
