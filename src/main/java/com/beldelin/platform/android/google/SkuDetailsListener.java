/*
 * Runs after the bind attempt: on code 0 it queries details for the given ids, always of the INAPP
 * type, and posts the code and details list to the wrapped listener.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

/** Once the billing service is bound, asks the store for the items' details as JSON strings. */
class SkuDetailsListener implements GooglePlaySdk.FinishedListener<List<Purchase>> {
    private final GooglePlaySdk sdk;
    private final ArrayList<String> skuList;
    private final Activity activity;
    private final GooglePlaySdk.FinishedListener<ArrayList<String>> listener;

    SkuDetailsListener(GooglePlaySdk sdk, ArrayList<String> skuList, Activity activity,
            GooglePlaySdk.FinishedListener<ArrayList<String>> listener) {
        this.sdk = sdk;
        this.skuList = skuList;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFinished(int retCode, String retMsg, List<Purchase> purchases) {
        ArrayList<String> details = null;
        // A non-zero bind code is posted as it came, with null details; for example, 3 posts (3,
        // null).
        if (retCode == 0) {
            try {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle answer = sdk.service.getSkuDetails(3, activity.getPackageName(), BillingClient.SkuType.INAPP, query);
                // The response's own code replaces the bind code, and the details list may be null
                // if the bundle lacks it.
                retCode = answer.getInt("RESPONSE_CODE");
                details = answer.getStringArrayList("DETAILS_LIST");
            } catch (Exception e) {
                // Any failure of the remote call is posted as code 6 with null details.
                retCode = 6;
            }
        }
        sdk.postResult(listener, retCode, details);
    }
}
