/*
 * Holds one purchase as received and pulls the product id, developer payload and token out of its
 * JSON once, at construction.
 */
package com.beldelin.platform.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A Play Store purchase: its type, its purchase JSON and the store's signature of it. */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        // Malformed JSON throws here, so no Purchase exists with unparsed fields.
        JSONObject json = new JSONObject(originalJson);
        sku = json.optString("productId");
        // optString gives an empty string for a missing key, which is what PromotionsListener
        // tests for.
        developerPayload = json.optString("developerPayload");
        // Takes token when present, else purchaseToken, else an empty string; for example,
        // {"purchaseToken":"abc"} yields abc.
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
