/*
 * Tests the screen that shows a just-edited photo. In setUp, ImageSaver is given an original
 * bitmap, an inverting matrix and a separate watermarked result, so the assertions can tell from
 * bitmap identity which one is shown. Without removal, the watermarked result is shown and the
 * actions stay disabled until the image-saved broadcast. With a held removal, the original is
 * shown through the matrix as a view colour filter. The tests also check the store purchase check
 * and the receiver's lifetime across pause and destroy. The open counter drives a purchase dialog.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static dk.meltatec.colorNegativeViewer.GalleryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {
    private static final ColorMatrix INVERT = new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
    /**
     * A watermark-removal purchase shared with PurchaseActivityTest; paired with the signature
     * used in these tests, it fails the licence check.
     */
    static final String PURCHASE_JSON =
            "{\"productId\":\"remove_watermark\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":true}";

    /**
     * Distinct bitmaps of the same size let assertSame show whether the view holds the original or
     * the watermarked result.
     */
    private final Bitmap photo = solid(40, 30, Color.rgb(200, 120, 40));
    private final Bitmap watermarked = solid(40, 30, Color.GRAY);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Store purchases are cleared before and after each test, so that a purchase added by one
        // test cannot change what another test's store reports.
        BillingClient.clearPurchasesForTesting();
        ImageSaver saver = ImageSaver.getInstance();
        saver.setBitmap(photo);
        saver.setColorMatrix(INVERT);
        // The shown code reads from these three values: the original photo, the matrix to apply to
        // it, and the already filtered result.
        saver.setResultBitmap(watermarked);
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTesting();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void unpaidShowsWatermarkedResultAndSavedBroadcastEnablesActions() throws Exception {
        PhotoViewActivity activity = Robolectric.setupActivity(PhotoViewActivity.class);
        letStoreAnswer();
        ImageView photoView = activity.findViewById(R.id.photo_view);
        assertSame(watermarked, shown(photoView));
        // The watermarked result already holds the filtered pixels, so no colour filter may be
        // applied on top of it.
        assertNull(photoView.getColorFilter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark_hint_container).getVisibility());
        View delete = activity.findViewById(R.id.deleteImageButton);
        assertFalse(delete.isEnabled());
        // Until a save is reported, delete is both disabled and drawn half transparent.
        assertEquals(0.5f, delete.getAlpha(), 0f);

        activity.findViewById(R.id.watermark_hint_container).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(analyticsLogged("PURCHASE_SCREEN_STARTED"));

        File file = writeJpeg(new File(PhotoFiles.getPhotoFolder(), "saved.jpg"), Color.RED, 1000L);
        ImageSaver.getInstance().setSavedPath(file.getAbsolutePath());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dk.meltatec.colorNegativeViewer.BROADCAST_IMAGE_SAVED"));
        // Idling the main looper delivers the local broadcast to the activity's receiver before
        // the buttons are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delete.isEnabled());
        assertTrue(activity.findViewById(R.id.shareImageButton).isEnabled());
        assertTrue(activity.findViewById(R.id.editImageButton).isEnabled());

        // Share and edit hand the photo to other apps through the FileProvider.
        activity.findViewById(R.id.shareImageButton).performClick();
        // Share and edit go out wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The photo goes out as a content URI and not as a file path.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        activity.findViewById(R.id.editImageButton).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Each of the clicks above bumps its own counter exactly once.
        assertEquals(1, AppSettings.getInstance().getPicturesShared());
        assertEquals(1, AppSettings.getInstance().getPicturesEdited());

        // Delete removes the saved file, counts the deletion and closes the screen.
        delete.performClick();
        assertFalse(file.exists());
        assertEquals(1, AppSettings.getInstance().getPicturesDeleted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoFollowsChangesAfterAPauseAndAClosedScreenHearsNoSave() {
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class).setup();
        letStoreAnswer();
        // A pause and resume come first, so the update after it shows the activity still follows
        // ImageSaver's result once it is resumed again.
        controller.pause().resume();
        Bitmap changed = solid(40, 30, Color.BLUE);
        ImageSaver.getInstance().setResultBitmap(changed);
        assertSame(changed, shown(controller.get().findViewById(R.id.photo_view)));

        View delete = controller.get().findViewById(R.id.deleteImageButton);
        // Once destroyed, the activity must have dropped its receiver: the broadcast below leaves
        // delete disabled.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dk.meltatec.colorNegativeViewer.BROADCAST_IMAGE_SAVED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(delete.isEnabled());
    }

    @Test
    public void paidShowsPictureThroughMatrixAndInvalidPurchaseChangesNothing() throws Exception {
        AppSettings.getInstance().setWatermarkRemoved(true);
        // The store reports a purchase, but one that fails the licence check.
        BillingClient.addPurchaseForTesting(new Purchase(PURCHASE_JSON, "c2lnbmF0dXJl"));
        PhotoViewActivity activity = Robolectric.setupActivity(PhotoViewActivity.class);
        letStoreAnswer();

        ImageView photoView = activity.findViewById(R.id.photo_view);
        assertSame(photo, shown(photoView));
        ColorMatrix applied = new ColorMatrix();
        ((ColorMatrixColorFilter) photoView.getColorFilter()).getColorMatrix(applied);
        // When paid, the original bitmap is shown and the inversion is applied by the view, with
        // the exact matrix from setUp.
        assertArrayEquals(INVERT.getArray(), applied.getArray(), 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.watermark_hint_container).getVisibility());
        // The store's purchase fails the licence check: logged, neither granted nor revoked.
        assertTrue(analyticsLogged("event INVALID_PURCHASE"));
        // The invalid purchase is only logged, so the stored removal set before the screen opened
        // survives.
        assertTrue(AppSettings.getInstance().isWatermarkRemoved());
    }

    @Test
    public void storedRemovalWithoutStorePurchaseIsRevokedAndSavedAgain() {
        AppSettings.getInstance().setWatermarkRemoved(true);
        PhotoViewActivity activity = Robolectric.setupActivity(PhotoViewActivity.class);
        letStoreAnswer();
        // The store has no purchase, so the stored removal is revoked and a new save is started to
        // write the photo with the watermark.
        assertFalse(AppSettings.getInstance().isWatermarkRemoved());
        assertEquals(PhotoSaverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark_hint_container).getVisibility());
    }

    @Test
    public void considerPurchasingDialogAtTenthOpen() {
        // Eight increments plus one per opened screen: the first screen makes nine and shows no
        // dialog, and the second makes ten and shows it.
        for (int i = 0; i < 8; i++) {
            AppSettings.getInstance().incrementOpenCount();
        }
        Robolectric.setupActivity(PhotoViewActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.setupActivity(PhotoViewActivity.class);
        assertEquals(10, AppSettings.getInstance().getOpenCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
