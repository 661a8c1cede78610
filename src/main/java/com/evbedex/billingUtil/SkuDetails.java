/*
 * Parses one entry of the store's details list into four fields. Invalid JSON throws, and a
 * missing key becomes an empty string through optString.
 */
package com.evbedex.billingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details on the store: title, description and price as the store shows them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // productId is the key Inventory files these details under.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
