/*
 * Forwards purchase updates from the billing library to the SDK's updateSubsListener, dropping
 * them when none is set. Purchase here is the library's class, imported over this package's own.
 */
package com.beldelin.platform.android.google;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/** Hands the billing library's purchase updates to the subscription update's listener. */
class PurchasesUpdateListener implements PurchasesUpdatedListener {
    private final GooglePlaySdk sdk;

    PurchasesUpdateListener(GooglePlaySdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (sdk.updateSubsListener != null) {
            // Needs code 0 and a non-empty list, and then sends only the first purchase's JSON.
            // Otherwise the debug message goes with the code, as with code 0 and an empty list.
            boolean updated = result.getResponseCode() == 0 && purchases != null && !purchases.isEmpty();
            sdk.updateSubsListener.onComplete(result.getResponseCode(),
                    updated ? purchases.get(0).getOriginalJson() : result.getDebugMessage());
        }
    }
}
