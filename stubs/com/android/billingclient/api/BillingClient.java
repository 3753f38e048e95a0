// Stand-in for com.android.billingclient.api.BillingClient of the Google Play Billing Library
// (com.android.billingclient:billing 2.x/3.x), which no registry here serves.
//
// It is a store that answers unpaid: the connection succeeds, the products asked for are offered,
// no purchase is owned, and a billing flow starts but never completes (no purchase arrives at the
// PurchasesUpdatedListener). Only a test's own call to addPurchaseForTesting puts a purchase into
// the store. Listeners are called on the main thread after a short delay (STORE_DELAY_MS), as the
// real client answers later.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClientStandIn";
    private static final long STORE_DELAY_MS = 100;
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static SkuDetails lastLaunchedSkuForTesting;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the store owns this purchase from now on (until clearPurchasesForTesting). */
    public static synchronized void addPurchaseForTesting(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** Test hook: the store owns no purchase and no flow has been launched. */
    public static synchronized void clearPurchasesForTesting() {
        ownedPurchases.clear();
        lastLaunchedSkuForTesting = null;
    }

    /** Test hook: the product of the last billing flow launched, or null. */
    public static synchronized SkuDetails getLastLaunchedSkuForTesting() {
        return lastLaunchedSkuForTesting;
    }

    /**
     * The context is ignored in this stub; the real builder keeps it, and its build throws
     * IllegalArgumentException when the context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Here setup always reports OK and onBillingServiceDisconnected is never called; the real
     * client can fail setup or disconnect later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.postDelayed(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }, STORE_DELAY_MS);
    }

    /**
     * The feature argument is ignored, so every feature counts as supported once connected, unlike
     * in the real client.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
        }
    }

    /**
     * There is no connection check here, and every requested SKU is offered with only productId
     * and type. The real client reports SERVICE_DISCONNECTED when not ready and lists only
     * products the store sells.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        mainHandler.postDelayed(() -> {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
                }
            } catch (JSONException e) {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
                return;
            }
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
        }, STORE_DELAY_MS);
    }

    /** The flow starts (OK) and then never completes: the listener hears nothing. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        synchronized (BillingClient.class) {
            lastLaunchedSkuForTesting = params.getSkuDetails();
        }
        Log.d(TAG, "Billing flow started for " + params.getSkuDetails().getSku() + "; it does not complete");
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = code;
        mainHandler.postDelayed(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)), STORE_DELAY_MS);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** As the real library, a client needs a listener and pending purchases enabled. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }
}
