/*
 * Tests the background save of an edited photo under Robolectric. commitAndRunService builds a
 * camera JPEG with an EXIF make, commits it through ImageSaver with an inverting matrix, runs the
 * PhotoSaverService that the commit started, and waits for the image-saved local broadcast. It
 * then checks that the file landed in the photo folder, kept its EXIF make, logged its width, and
 * was inverted. The two save tests differ only in the stored watermark-removal setting, so they
 * check the pixel under the watermark and the preview bitmap. A last test checks how the watermark
 * scales.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static dk.meltatec.colorNegativeViewer.GalleryTestSupport.*;
import static dk.meltatec.colorNegativeViewer.PhotoTestPictures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaverServiceTest {
    /**
     * Inverting this colour gives 255-200=55, 255-120=135 and 255-40=215, which is the rgb(55,
     * 135, 215) the saved pixels are compared against.
     */
    private static final int PHOTO = Color.rgb(200, 120, 40);
    /**
     * Each colour channel becomes 255 minus itself, while alpha is copied unchanged by the 1 in
     * the last row.
     */
    private static final ColorMatrix INVERT = new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
    /** A point inside the watermark (100x25 at 185,160 on a 300x200 photo), right of the icon. */
    private static final int MARK_X = 260, MARK_Y = 172;

    /**
     * Intents of the image-saved broadcast, collected in order; a non-empty list is the sign that
     * the service finished its save.
     */
    private final List<Intent> saved = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        installMediaProvider();
        // The receiver is registered before any commit, so a broadcast sent during the save cannot
        // be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, new IntentFilter("dk.meltatec.colorNegativeViewer.BROADCAST_IMAGE_SAVED"));
    }

    /** A camera JPEG of the photo colour with a camera make in its EXIF. */
    private byte[] cameraJpeg() throws Exception {
        File file = new File(app.getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG error small enough for the tolerance of 8 used in the colour
            // checks.
            solid(300, 200, PHOTO).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        // saveAttributes rewrites the file, so the bytes read next already carry the make tag that
        // the saved file must keep.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** Commits the photo through the matrix and runs the service that ImageSaver starts. */
    private Bitmap commitAndRunService() throws Exception {
        ImageSaver saver = ImageSaver.getInstance();
        saver.setJpeg(cameraJpeg());
        saver.setColorMatrix(INVERT);
        saver.commitEdits();
        // The saving flag is set as soon as edits are committed, and the broadcast at the end of
        // the service run clears it.
        assertTrue(saver.isSaving());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhotoSaverService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built from it and
        // onHandleIntent is called directly on the test thread.
        PhotoSaverService service = Robolectric.buildService(PhotoSaverService.class, started).create().get();
        service.onHandleIntent(started);
        // Polls for up to about five seconds, idling the main looper, until the receiver has seen
        // the broadcast.
        waitFor(() -> !saved.isEmpty());
        assertFalse(saver.isSaving());

        File file = new File(saver.getPhotoPath());
        assertEquals(PhotoFiles.getPhotoFolder(), file.getParentFile());
        assertEquals("TestCam", new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
        assertTrue(analyticsLogged("PICTURE_WIDTH=300"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The pixel at 50,50 is outside the watermark, so it must show the plain inverted photo
        // colour.
        assertColor(Color.rgb(55, 135, 215), jpeg.getPixel(50, 50), 8);
        return jpeg;
    }

    @Test
    public void unpaidSaveWritesFilteredWatermarkedJpeg() throws Exception {
        Bitmap jpeg = commitAndRunService();
        // The mark point is covered by the watermark's light grey.
        assertColor(0xFFEEEEEE, jpeg.getPixel(MARK_X, MARK_Y), 8);
        // The watermarked result is what the photo view shows while unpaid.
        assertEquals(0xFFEEEEEE, ImageSaver.getInstance().getPreviewBitmap().getPixel(MARK_X, MARK_Y));
    }

    @Test
    public void savedWithoutWatermarkOnceRemovalIsHeld() throws Exception {
        AppSettings.getInstance().setWatermarkRemoved(true);
        Bitmap jpeg = commitAndRunService();
        assertColor(Color.rgb(55, 135, 215), jpeg.getPixel(MARK_X, MARK_Y), 8);
        // With removal held, the service produces no separate preview, so the photo view has
        // nothing watermarked to show.
        assertNull(ImageSaver.getInstance().getPreviewBitmap());
    }

    @Test
    public void watermarkKeepsItsAspectRatio() {
        // A watermark for a 300 px wide photo comes out 300x75, the same 4:1 ratio as the 100x25
        // watermark on the 300x200 save.
        Bitmap watermark = PhotoSaverService.createWatermark(app, 300);
        assertEquals(300, watermark.getWidth());
        assertEquals(75, watermark.getHeight());
    }
}
