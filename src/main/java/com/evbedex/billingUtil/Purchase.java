/*
 * Parses the purchase JSON once in the constructor into final fields. Invalid JSON throws
 * JSONException, which IabHelper turns into a bad-response code.
 */
package com.evbedex.billingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its signed JSON data and the signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mPackageName;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // The raw string is kept unchanged because its signature covers those exact bytes, and it
        // is what IApValParser sends on for validation.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString returns an empty string for a missing key, so these getters never return null
        // for parsed data.
        mSku = o.optString("productId");
        mPackageName = o.optString("packageName");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
