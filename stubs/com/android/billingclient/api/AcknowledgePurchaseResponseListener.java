// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of the Google Play
// Billing Library (com.android.billingclient:billing 2.x/3.x), which no registry here serves.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
