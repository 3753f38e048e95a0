/*
 * Offers the single in-app product "remove_watermark" and keeps the stored watermark flag in step
 * with the store. onCreate builds the billing client and connects. When setup succeeds, it starts
 * an async product-details query, which later enables the purchase button, and synchronously
 * restores earlier purchases, setting or clearing the flag. A purchase click launches the billing
 * flow, and the store's answer comes back in onPurchasesUpdated, which verifies, acknowledges and
 * grants the removal. Every change to the flag is followed by ImageSaver.refreshWatermarkState,
 * and the cancel, back and up paths all log PURCHASE_CANCELED.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.meltatec.colorNegativeViewer.intro.FontHelper;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;
import dk.meltatec.colorNegativeViewer.utils.LicenseKeys;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends androidx.appcompat.app.AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Built in onCreate through setupBillingClient, before any other method here uses it.
     */
    private BillingClient billingClient;
    /**
     * Stays null until onProductDetailsLoaded finds the "remove_watermark" details; it decides
     * which click handler the purchase button gets.
     */
    private SkuDetails watermarkProduct;
    private Button purchaseButton;

    /**
     * Takes a View so it can serve as the button's click listener while the product details are
     * still missing.
     */
    private void showBillingWaitMessage(View v) {
        Toast.makeText(PurchaseActivity.this, R.string.purchase_waiting_for_billing, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback for acknowledging a new purchase; a response code of 0 is the billing library's OK,
     * and only then is the removal granted and the screen closed.
     */
    private void onAcknowledgeResult(BillingResult billingResult, BillingResult acknowledgePurchaseResponseListener) {
        if (billingResult.getResponseCode() == 0) {
            grantWatermarkRemoval();
        }
    }

    private void onPurchaseClicked(View v) {
        // Checks feature support before starting a purchase; any non-OK code shows the unsupported
        // dialog instead of launching a flow.
        BillingResult billingResult = billingClient.isFeatureSupported("inAppItemsOnVr");
        if (billingResult.getResponseCode() == 0) {
            AnalyticsTracker.getInstance().logEvent("IAB_PURCHASE_STARTED");
            if (watermarkProduct != null) launchBillingFlow();
        } else {
            DialogHelper.showErrorDialog(PurchaseActivity.this, R.string.billing_unsupported_title, R.string.billing_unsupported_description);
        }
    }

    /**
     * Receives the raw list from the SKU details callback and casts it. A null list returns early,
     * so the button keeps showing the waiting message. Otherwise the first matching SKU is kept,
     * and the button is rewired.
     */
    private void onProductDetailsLoaded(BillingResult billingResult, List productDetailsList) {
        if (productDetailsList == null) return;

        for (SkuDetails productDetails : (List<SkuDetails>) productDetailsList) {
            if (productDetails.getSku().equals("remove_watermark")) {
                watermarkProduct = productDetails;
                break;
            }
        }

        setupPurchaseButton();
    }

    private void onCancelClicked(View v) {
        AnalyticsTracker.getInstance().logEvent("PURCHASE_CANCELED");
        finish();
    }

    /**
     * Sets the purchase button's click handler depending on whether the product details are loaded.
     */
    private void setupPurchaseButton() {
        if (watermarkProduct != null) {
            purchaseButton.setOnClickListener(this::onPurchaseClicked);
        } else {
            purchaseButton.setOnClickListener(this::showBillingWaitMessage);
        }
    }

    /**
     * Launches the billing flow for the watermark removal product.
     */
    private void launchBillingFlow() {
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(watermarkProduct);
        // A non-zero code means the flow did not open; the result of a flow that does open arrives
        // later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParamsBuilder.build());

        if (billingResult.getResponseCode() != 0) {
            DialogHelper.showErrorDialog(PurchaseActivity.this, R.string.billing_try_again_title, R.string.billing_try_again_description);
        }
    }

    /**
     * Sets up the Google Billing client and connects to it.
     */
    private void setupBillingClient() {
        // setListener(this) routes every purchase update to onPurchasesUpdated; pending purchases
        // must be enabled for the client to build.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        queryPurchases();
    }

    private void queryPurchases() {
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect unless the watermark is already removed
                if (!AppSettings.getInstance().isWatermarkRemoved()) {
                    // Reconnects by starting the whole connection again; once the flag is set, no
                    // reconnect is attempted.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.getResponseCode() == 0) {
                    // Product details load asynchronously while the restore below runs
                    // synchronously on this callback.
                    queryProductDetails();

                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

                    // When the store reports no in-app purchases, a stored removal flag is
                    // cleared, so the watermark comes back.
                    if (result == null || (result.getPurchasesList()) == null || result.getPurchasesList().isEmpty()) {
                        if (AppSettings.getInstance().isWatermarkRemoved()) {
                            AppSettings.getInstance().setWatermarkRemoved(false);
                            ImageSaver.getInstance().refreshWatermarkState();
                        }
                        return;
                    }

                    for (Purchase purchase : result.getPurchasesList()) {
                        // Purchases that fail signature verification are logged and skipped, so
                        // they never set the flag.
                        if (!LicenseKeys.verifyPurchase(purchase)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("IAB_ORIGINAL_JSON", purchase.getOriginalJson());
                            AnalyticsTracker.getInstance().logEvent("INVALID_PURCHASE");
                            continue;
                        }

                        // State 1 is PURCHASED; the check on the current flag avoids granting the
                        // removal twice.
                        if (purchase.getSku().equals("remove_watermark") && !AppSettings.getInstance().isWatermarkRemoved() && purchase.getPurchaseState() == 1) {
                            // An unacknowledged purchase sets the flag only from the acknowledge
                            // callback; one already acknowledged sets it at once.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                billingClient.acknowledgePurchase(params, billingResult -> onRestoreAcknowledgeResult(setupResult, billingResult));
                            } else {
                                AppSettings.getInstance().setWatermarkRemoved(true);
                                ImageSaver.getInstance().refreshWatermarkState();
                            }
                        }
                    }
                }
            }

            // Sets the flag and refreshes ImageSaver when the checked result is OK; unlike
            // grantWatermarkRemoval it neither logs nor closes the screen.
            private void onRestoreAcknowledgeResult(BillingResult billingResult, BillingResult acknowledgeResult) {
                if (billingResult.getResponseCode() == 0) {
                    AppSettings.getInstance().setWatermarkRemoved(true);
                    ImageSaver.getInstance().refreshWatermarkState();
                }
            }
        });
    }

    /**
     * Queries the details of the in-app product.
     */
    private void queryProductDetails() {
        // Requests details for the one SKU as an "inapp" product; the answer is handed to
        // onProductDetailsLoaded.
        List<String> skuList = new ArrayList<>();
        skuList.add("remove_watermark");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, productDetailsList) ->
                PurchaseActivity.this.onProductDetailsLoaded(billingResult, productDetailsList));
    }

    /**
     * The shared ending of a new purchase: store the flag, update ImageSaver, log completion and
     * close the screen.
     */
    private void grantWatermarkRemoval() {
        AppSettings.getInstance().setWatermarkRemoved(true);
        ImageSaver.getInstance().refreshWatermarkState();

        AnalyticsTracker.getInstance().logEvent("IAB_PURCHASE_COMPLETED");
        finish();
    }

    /**
     * Handles purchase updates and acknowledges new watermark removal purchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // A null purchase list with an OK code does nothing.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (!LicenseKeys.verifyPurchase(purchase)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("IAB_ORIGINAL_JSON", purchase.getOriginalJson());
                    AnalyticsTracker.getInstance().logEvent("INVALID_PURCHASE");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Failed with invalid purchase"));
                    continue;
                }

                // Only completed purchases reach the grant below.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING || purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE)
                    continue;

                if (purchase.getSku().equals("remove_watermark")) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(params, billingResult1 -> onAcknowledgeResult(billingResult, billingResult1));
                    } else {
                        grantWatermarkRemoval();
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AnalyticsTracker.getInstance().logEvent("IAB_PURCHASE_CANCELED");
        } else {
            // Handle any other error codes.
            DialogHelper.showErrorDialog(PurchaseActivity.this, R.string.billing_try_again_title, R.string.billing_try_again_description);
        }
    }

    @Override
    public void onBackPressed() {
        // Logged before the default back handling closes the activity.
        AnalyticsTracker.getInstance().logEvent("PURCHASE_CANCELED");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Shows the up arrow, which onOptionsItemSelected treats as a cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupBillingClient();

        purchaseButton = findViewById(R.id.button_purchase_app);
        // Product details are not loaded yet at this point, so the button starts with the
        // waiting-message handler.
        setupPurchaseButton();

        Button cancelButton = findViewById(R.id.button_cancel_purchase);
        cancelButton.setOnClickListener(this::onCancelClicked);

        FontHelper.applyFont(this, R.id.purchase_image_title, "fonts/RobotoSlab-Bold.ttf");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow logs a cancel and closes the screen, like the cancel button.
        if (id == android.R.id.home) {
            AnalyticsTracker.getInstance().logEvent("PURCHASE_CANCELED");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
