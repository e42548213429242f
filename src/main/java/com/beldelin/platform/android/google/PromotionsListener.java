/*
 * Wraps another listener and narrows the purchases it receives to those whose developer payload is
 * empty, passing the code and message on unchanged.
 */
package com.beldelin.platform.android.google;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Hands on the owned purchases that are promotions: those with no developer payload. */
class PromotionsListener implements GooglePlaySdk.FinishedListener<List<Purchase>> {
    private final GooglePlaySdk sdk;
    private final GooglePlaySdk.FinishedListener<List<Purchase>> listener;

    PromotionsListener(GooglePlaySdk sdk, GooglePlaySdk.FinishedListener<List<Purchase>> listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public void onFinished(int retCode, String retMsg, List<Purchase> purchases) {
        List<Purchase> promotions = new ArrayList<Purchase>();
        // A null list is treated as empty, so the wrapped listener always gets a list, possibly
        // empty, even when the code reports a failure.
        for (int i = 0; purchases != null && i < purchases.size(); i++) {
            if (TextUtils.isEmpty(purchases.get(i).getDeveloperPayload())) {
                promotions.add(purchases.get(i));
            }
        }
        listener.onFinished(retCode, retMsg, promotions);
    }
}
