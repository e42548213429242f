/*
 * Runs consumePurchaseInternal off the main thread, because it reports to the server with a
 * blocking postNow and calls the billing service.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;

/** Reports and consumes the purchase off the main thread, then hands on the result. */
class ConsumeThread extends Thread {
    private final GooglePlaySdk sdk;
    private final Activity activity;
    private final Purchase purchase;
    private final GooglePlaySdk.FinishedListener<Purchase> listener;

    ConsumeThread(GooglePlaySdk sdk, Activity activity, Purchase purchase, GooglePlaySdk.FinishedListener<Purchase> listener) {
        this.sdk = sdk;
        this.activity = activity;
        this.purchase = purchase;
        this.listener = listener;
    }

    @Override
    public void run() {
        // report is true, so the server report and the retry of unfinished orders happen before
        // the consume. The consume's response code then reaches the listener on the main thread,
        // and nothing happens when the listener is null.
        sdk.postResult(listener, sdk.consumePurchaseInternal(activity, purchase, true), purchase);
    }
}
