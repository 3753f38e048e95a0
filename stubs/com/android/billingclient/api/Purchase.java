// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing Library
// (com.android.billingclient:billing 2.x/3.x, which still has getSku), which no registry here
// serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase as the store reports it: its JSON and the store's signature over that JSON. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    /** The store's purchaseState 0 is PURCHASED and 4 is PENDING, as in the real library. */
    public int getPurchaseState() {
        switch (parsedJson.optInt("purchaseState", 0)) {
            case 4:
                return PurchaseState.PENDING;
            case 0:
                return PurchaseState.PURCHASED;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * This PurchasesResult keeps billingResult but offers no getBillingResult or getResponseCode,
     * which the real class has, so only the purchase list can be read.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchaseList;
        private final BillingResult billingResult;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.purchaseList = purchasesList;
            this.billingResult = billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
