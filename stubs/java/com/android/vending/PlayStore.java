package com.android.vending;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service (a billing host, not rebuilt). It owns no
 * purchases and answers unpaid: nothing can be bought here, and only a test's own
 * givePurchase gives it a purchase, which it then lists and consumes.
 */
public class PlayStore extends IInAppBillingService.Stub {
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();
    private final ArrayList<String> types = new ArrayList<String>();

    public synchronized void givePurchase(String type, String json, String signature) {
        types.add(type);
        purchaseData.add(json);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    /** The store sells nothing here, so it knows no item. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    /** Unpaid: the buy screen is never shown, as by a user who cancels. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 1);
        return answer;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signed = new ArrayList<String>();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals(type)) {
                data.add(purchaseData.get(i));
                signed.add(signatures.get(i));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signed);
        return answer;
    }

    /** 0 when an owned purchase has the token, and it is owned no more; 8 (not owned) otherwise. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchaseData.size(); i++) {
            try {
                JSONObject json = new JSONObject(purchaseData.get(i));
                if (purchaseToken.equals(json.optString("purchaseToken", json.optString("token")))) {
                    types.remove(i);
                    purchaseData.remove(i);
                    signatures.remove(i);
                    return 0;
                }
            } catch (JSONException e) {
                return 6;
            }
        }
        return 8;
    }
}
