// Stand-in for com.android.billingclient.api.SkuDetails of the Google Play Billing Library
// (com.android.billingclient:billing 2.x/3.x), which no registry here serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the store's JSON as the real class does. */
public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    /**
     * Only getSku is offered here; the real class also reads type, price and title.
     */
    public String getSku() {
        return parsedJson.optString("productId");
    }
}
