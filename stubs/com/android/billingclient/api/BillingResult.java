// Stand-in for com.android.billingclient.api.BillingResult of the Google Play Billing Library
// (com.android.billingclient:billing 2.x/3.x), which no registry here serves.
package com.android.billingclient.api;

/** The response code of a billing call. */
public final class BillingResult {
    /**
     * Only a response code is kept here; the real BillingResult also carries a debug message
     * through getDebugMessage.
     */
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = responseCode;
            return result;
        }
    }
}
