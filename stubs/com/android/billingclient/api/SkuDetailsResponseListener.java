// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the Google Play Billing
// Library (com.android.billingclient:billing 2.x/3.x), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
