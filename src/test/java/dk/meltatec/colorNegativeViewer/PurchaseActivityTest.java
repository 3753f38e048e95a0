/*
 * Tests the purchase screen against the test billing client. The buy button does nothing but toast
 * until the store has answered, and after that it launches the remove_watermark flow. Purchase
 * updates are driven by calling onPurchasesUpdated directly: cancel is only logged, other failures
 * open a retry dialog, and purchases failing the licence check are logged and grant nothing.
 * Restoring when the screen opens also clears a stored removal that the store no longer reports.
 */
package dk.meltatec.colorNegativeViewer;

import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static dk.meltatec.colorNegativeViewer.GalleryTestSupport.analyticsLogged;
import static dk.meltatec.colorNegativeViewer.GalleryTestSupport.letStoreAnswer;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * Runs both before and after each test, so the store is empty on entry and nothing is left
     * behind for later tests.
     */
    @Before
    @After
    public void emptyStore() {
        BillingClient.clearPurchasesForTesting();
    }

    /**
     * Builds a result that carries only the given response code, enough for onPurchasesUpdated to
     * branch on.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void buttonWaitsForProductThenStartsBillingFlow() {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        Button buy = activity.findViewById(R.id.button_purchase_app);
        buy.performClick();
        assertEquals(activity.getString(R.string.purchase_waiting_for_billing), ShadowToast.getTextOfLatestToast());
        // No billing flow is launched while the product is not yet known.
        assertNull(BillingClient.getLastLaunchedSkuForTesting());

        letStoreAnswer();
        buy.performClick();
        assertTrue(analyticsLogged("event IAB_PURCHASE_STARTED"));
        // After the store answers, the same click launches billing for the remove_watermark
        // product.
        assertEquals("remove_watermark", BillingClient.getLastLaunchedSkuForTesting().getSku());
        // The stand-in's flow never completes: nothing is granted and the screen stays.
        letStoreAnswer();
        assertFalse(activity.isFinishing());
        assertFalse(AppSettings.getInstance().isWatermarkRemoved());
    }

    @Test
    public void cancelIsOnlyLoggedAndOtherErrorsShowRetryDialog() {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        // A cancel from the store is logged and nothing else happens: no dialog is shown.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertTrue(analyticsLogged("event IAB_PURCHASE_CANCELED"));
        assertNull(ShadowDialog.getLatestDialog());

        // Any other failure code, here 6, opens a dialog offering to retry.
        activity.onPurchasesUpdated(result(6), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAndCancelButtonLeaveLoggingCancel() {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        // Back finishes the screen and logs the cancel; the cancel button below must finish it as
        // well.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(analyticsLogged("event PURCHASE_CANCELED"));

        activity = Robolectric.setupActivity(PurchaseActivity.class);
        activity.findViewById(R.id.button_cancel_purchase).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseFailingLicenceCheckIsLoggedAndGrantsNothing() throws Exception {
        Purchase purchase = new Purchase(PhotoViewActivityTest.PURCHASE_JSON, "c2lnbmF0dXJl");
        BillingClient.addPurchaseForTesting(purchase);
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        letStoreAnswer(); // restore: the owned purchase fails verification
        assertTrue(analyticsLogged("event INVALID_PURCHASE"));
        assertFalse(AppSettings.getInstance().isWatermarkRemoved());

        // Clears the captured logs, so the Crashlytics check below only sees entries written by
        // the purchase update.
        ShadowLog.clear();
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        assertTrue(analyticsLogged("event INVALID_PURCHASE"));
        // A rejected purchase also writes to the Crashlytics log tag.
        assertFalse(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
        assertFalse(AppSettings.getInstance().isWatermarkRemoved());
        // The screen stays open, since nothing was bought.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreClearsStoredRemovalThatTheStoreNoLongerHas() {
        AppSettings.getInstance().setWatermarkRemoved(true);
        Robolectric.setupActivity(PurchaseActivity.class);
        letStoreAnswer();
        // The store reports no purchase, so the stored removal set before opening is cleared by
        // the restore.
        assertFalse(AppSettings.getInstance().isWatermarkRemoved());
    }
}
