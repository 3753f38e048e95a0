/*
 * Runs the camera screen under Robolectric against the simulated device in CameraTestDevice. Each
 * test starts from install and a fresh activity, then brings the preview surface up with
 * surfaceAvailable, which opens the camera and starts a session. Tests drive the screen with taps,
 * touches and sensor events, and they play the camera's part by answering the last recorded
 * request with complete. The checks read the recorded requests, view states, toasts, dialogs,
 * started activities and the preview's color filter. The static request list, the ImageSaver and
 * CalibrationState singletons and the stored settings are shared between tests, so close restores
 * the saving flag before tearing the screen down.
 */
package dk.meltatec.colorNegativeViewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.camera.preview.CameraFragment;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;
import dk.meltatec.colorNegativeViewer.utils.settings.CalibrationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import static dk.meltatec.colorNegativeViewer.CameraTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two shadows change the device: the capture session records requests instead of producing
 * frames, and opening the camera throws when the camera permission is missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTestDevice.RecordingSession.class, CameraTestDevice.PermissionCheckingCameraManager.class})
public class CameraScreenTest {
    // Result values for a frame that neither locks focus nor turns auto exposure off.
    private static final int PASSIVE = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    private static final int AE_ON = CaptureResult.CONTROL_AE_MODE_ON;
    private ActivityController<ColorNegativeCompensateShaderActivity> controller;
    private ColorNegativeCompensateShaderActivity activity;
    // Looked up again by every open, because a recreated screen has a new view.
    private TextureView preview;

    // install runs before the activity is built, so the GL feature, the sensor, the permissions
    // and the camera already exist when the screen is created.
    @Before
    public void open() {
        install();
        open(null);
    }

    // With a bundle, setup restores it the way a recreation by the system would; without one, the
    // screen starts fresh.
    private void open(Bundle state) {
        controller = Robolectric.buildActivity(ColorNegativeCompensateShaderActivity.class);
        controller = state == null ? controller.setup() : controller.setup(state);
        activity = controller.get();
        preview = activity.findViewById(R.id.camera_preview);
    }

    // The saving flag lives in a singleton that outlasts the test, and if left true the next
    // test's shutter would only show a toast. Pause, stop and destroy then release the camera,
    // which requires the camera lock to be free.
    @After
    public void close() {
        ImageSaver.getInstance().setSaving(false);
        controller.pause().stop().destroy();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    // Idling after the click runs whatever the click posted on the main and camera loopers before
    // the caller asserts.
    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** The camera runs and a first calibration has made the preview matrix. */
    private void calibrated() {
        surfaceAvailable(preview);
        tap(R.id.help_calibrate_container);
    }

    // Reads the TextureView's private layer paint. Null means no color filter has been set and the
    // raw negative is showing. When a paint is set, its filter is taken to be a
    // ColorMatrixColorFilter and its matrix is copied into a new ColorMatrix.
    private ColorMatrix previewMatrix() {
        Paint paint = ReflectionHelpers.getField(preview, "mLayerPaint");
        if (paint == null) return null;
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(matrix);
        return matrix;
    }

    // Tolerance 0: the preview must show exactly the matrix the image saver holds, so saved
    // pictures match what was on screen.
    private void assertPreviewShowsSavedMatrix() {
        assertArrayEquals(ImageSaver.getInstance().getColorMatrix().getArray(), previewMatrix().getArray(), 0f);
    }

    // True only when all four controls are enabled; a single disabled button makes it false.
    private boolean controlsEnabled() {
        return view(R.id.btn_take_picture).isEnabled() && view(R.id.reset_calibration_button).isEnabled()
                && view(R.id.white_balance_button).isEnabled() && view(R.id.bw_toggle_button).isEnabled();
    }

    // Every hint contains parts with the same ids, so the part is looked up inside the given hint
    // rather than in the whole screen.
    private void tapHint(int hint, int part) {
        view(hint).findViewById(part).performClick();
        idle();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** The take picture button, then the focus lock the device reports: the still request. */
    private CaptureRequest takePicture() {
        tap(R.id.btn_take_picture);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) lastRequest().get(CaptureRequest.CONTROL_AF_TRIGGER));
        // Reporting a locked focus lets the screen go on to the still capture, whose request then
        // becomes the last one recorded.
        complete(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, AE_ON, 100);
        return lastRequest();
    }

    @Test
    public void screenOpensCameraOnSurfaceAndAgainOnResume() {
        assertTrue(activity.getSupportFragmentManager().getFragments().contains(CameraFragment.getInstance()));
        assertNotNull(view(R.id.drawer_layout));
        assertTrue(shown(R.id.help_calibrate_container));
        assertFalse(controlsEnabled());
        assertFalse(activity.isCameraReady());
        assertTrue(requests.isEmpty());

        // The surface opens the camera and starts exactly one repeating preview request.
        surfaceAvailable(preview);
        assertTrue(activity.isCameraReady());
        assertEquals(1, requests.size());

        // Pausing closes the camera. The list is cleared so that the count after resume covers
        // only the new session.
        controller.pause();
        assertFalse(activity.isCameraReady());
        requests.clear();
        controller.resume();
        idle();
        assertTrue(activity.isCameraReady());
        assertEquals("a new session on the opened camera", 1, requests.size());

        // A true return means the screen consumed the back key instead of closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // Ten steps of 100 ms give the drawer one second of simulated time, and each computeScroll
        // moves it on by the time that has passed.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll(); // no frames are drawn that would slide it
        }
        assertTrue("back opens the drawer first", drawer.isDrawerOpen(GravityCompat.START));
    }

    /** A new screen without the camera permission: it asks, and the answer comes with the surface up. */
    private ShadowActivity.PermissionsRequest askedWithoutPermission() {
        // The old screen is destroyed first and the list cleared, so the empty list checked below
        // proves the new screen asked for permission instead of opening the camera.
        controller.pause().stop().destroy();
        requests.clear();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open(null);
        surfaceAvailable(preview);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The camera permission and both storage permissions are asked for in a single request.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        assertTrue("the camera waits for the answer", requests.isEmpty());
        return asked;
    }

    // Every requested permission gets the same result, and the recorded request code is reused so
    // the screen recognises the answer as its own.
    private void answer(ShadowActivity.PermissionsRequest asked, int result) {
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    @Test
    public void cameraOpensOnceThePermissionIsGrantedAndARefusalExplains() {
        ShadowActivity.PermissionsRequest asked = askedWithoutPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granted: the camera opens and starts its preview, so exactly one request is recorded.
        answer(asked, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, requests.size());

        asked = askedWithoutPermission();
        // Denied: the screen explains in a dialog and must not keep holding the camera lock.
        answer(asked, PackageManager.PERMISSION_DENIED);
        assertEquals("Missing permission", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertCameraLockFree("the refused open");

        // A phone without a camera: the open says so and gives the lock back too.
        controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Removes the only camera that install added, so the open fails and shows a toast.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).removeCamera("0");
        open(null);
        surfaceAvailable(preview);
        assertEquals("Cannot access the camera.", ShadowToast.getTextOfLatestToast());
        assertCameraLockFree("the open without a camera");
    }

    private static void assertCameraLockFree(String open) {
        // Reads CameraFragment's private semaphore; zero available permits means an open took the
        // lock and never gave it back.
        Semaphore cameraLock = ReflectionHelpers.getField(CameraFragment.getInstance(), "cameraLock");
        if (cameraLock.availablePermits() == 0) {
            cameraLock.release(); // so that closing the screen after this failure does not hang
            fail(open + " kept the camera lock, so pausing would wait for ever");
        }
    }

    @Test
    public void withoutOpenGlEs2TheScreenExplainsAndCloses() {
        controller.pause().stop().destroy();
        // Rebuilds the feature list with only a GL ES version lower than the one install declares,
        // so the new screen finds no OpenGL ES 2.
        shadowOf(activity.getPackageManager()).clearSystemAvailableFeatures();
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x10000;
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(gl);
        open(null);
        // The screen tells the user at once, and dismissing the dialog finishes the activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsCameraThroughMatrix() {
        surfaceAvailable(preview);
        assertNull("the raw negative shows until a frame made a matrix", previewMatrix());
        tap(R.id.help_calibrate_container);
        assertPreviewShowsSavedMatrix();
        // A new ColorMatrix is the identity, so this shows the calibrated matrix actually changes
        // the picture.
        assertFalse(previewMatrix().equals(new ColorMatrix()));
        assertTrue(controlsEnabled());
    }

    @Test
    public void calibrationLocksExposureAndControlsComeBack() {
        calibrated();
        // Resetting starts a new calibration: the help shows again, the controls are disabled, the
        // preview drops its filter, and the last request locks auto exposure.
        tap(R.id.reset_calibration_button);
        assertTrue(shown(R.id.help_calibrate_container));
        assertFalse(controlsEnabled());
        assertTrue(CalibrationState.getInstance().isActive());
        assertNull(previewMatrix());
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));

        tap(R.id.help_calibrate_container);
        assertTrue(controlsEnabled());
        assertPreviewShowsSavedMatrix();

        float[] neutral = previewMatrix().getArray();
        tap(R.id.white_balance_button);
        assertTrue(shown(R.id.seek_bar_container));
        ((SeekBar) view(R.id.white_balance_seek_bar)).setProgress(0);
        // Index 14 is the blue row's constant term in the 4x5 matrix, at row 2 and column 4
        // counted from 0: 2 * 5 + 4 = 14.
        assertTrue("1700 K is warmer: less blue", previewMatrix().getArray()[14] < neutral[14]);
        assertPreviewShowsSavedMatrix();

        tap(R.id.bw_toggle_button);
        float[] grey = previewMatrix().getArray();
        // Black and white makes the red row (entries 0 to 4) equal the blue row (entries 10 to
        // 14), so red and blue output are the same mix of the input.
        assertArrayEquals(Arrays.copyOfRange(grey, 0, 5), Arrays.copyOfRange(grey, 10, 15), 1e-4f);
        assertPreviewShowsSavedMatrix();
    }

    @Test
    public void exposureAndColourSettingsSurviveRecreation() {
        calibrated();
        // ISO 123 becomes the exposure the screen keeps; the result with 500 after recreation must
        // not replace it.
        complete(PASSIVE, AE_ON, 123);
        ((SeekBar) view(R.id.white_balance_seek_bar)).setProgress(0);
        tap(R.id.bw_toggle_button);
        float[] before = previewMatrix().getArray();
        Bundle state = new Bundle();
        // The state is saved before the screen is destroyed, as the system does on recreation, and
        // the list is cleared so it holds only the new screen's requests.
        controller.saveInstanceState(state).pause().stop().destroy();
        requests.clear();

        open(state);
        surfaceAvailable(preview);
        complete(PASSIVE, AE_ON, 500);
        // The first request that turns auto exposure off carries the saved values: ISO 123 from
        // before the recreation, not the 500 just reported, and 10 000 000 ns (10 ms), the
        // exposure time that complete always reports.
        CaptureRequest aeOff = requests.stream().filter(r -> r.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF).findFirst().get();
        assertEquals(123, (int) aeOff.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(10_000_000L, (long) aeOff.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        tap(R.id.help_calibrate_container);
        assertArrayEquals("same temperature, still black and white", before, previewMatrix().getArray(), 1e-3f);
    }

    @Test
    public void hintsTellAndTheirTapsAct() {
        calibrated();
        // A result at ISO 401 during calibration shows the too-dark hint, and one at 99 hides it.
        // With calibration inactive, even 402 leaves the hint hidden.
        complete(PASSIVE, AE_ON, 401);
        assertTrue("too dark while calibrating", shown(R.id.too_dark_hint_container));
        complete(PASSIVE, AE_ON, 99);
        assertFalse(shown(R.id.too_dark_hint_container));
        CalibrationState.getInstance().setActive(false);
        complete(PASSIVE, AE_ON, 402);
        assertFalse(shown(R.id.too_dark_hint_container));

        long t = SystemClock.uptimeMillis();
        // Two moves of two fingers, with the second finger 100 and then 300 pixels to the right of
        // the first, spread them by 200 pixels. The screen turns this outward pinch into one zoom
        // step.
        for (float spacing : new float[] {100, 300}) {
            MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            fingers[1].x = spacing;
            MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            ids[1].id = 1;
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, fingers, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(shown(R.id.zoom_scale_hint_container));
        assertEquals("one step from the unzoomed preview", "Zoom 1.1x. Tap to reset.",
                ((TextView) view(R.id.zoom_scale_hint_container).findViewById(R.id.hint_text)).getText().toString());
        // Tapping the hint body resets the zoom and hides the hint.
        tapHint(R.id.zoom_scale_hint_container, R.id.hint_container);
        assertFalse(shown(R.id.zoom_scale_hint_container));

        // A single tap at (100, 100), 50 ms from down to up. Then 500 ms of simulated time lets
        // any delayed tap handling run before the focus request is answered.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While the device is still scanning, the request being answered must be the repeating
        // preview, whose trigger is back to idle.
        complete(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, AE_ON, 99);
        assertEquals("the focus trigger is not repeated with the preview", CaptureRequest.CONTROL_AF_TRIGGER_IDLE,
                (int) lastRequest().get(CaptureRequest.CONTROL_AF_TRIGGER));
        complete(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, AE_ON, 99);
        assertTrue("focus held at the tapped point", shown(R.id.focus_locked_hint));
        // Tapping the focus hint releases the held focus. Once the device reports passive scanning
        // again, the hint goes away.
        tapHint(R.id.focus_locked_hint, R.id.hint_container);
        complete(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, AE_ON, 99);
        assertFalse(shown(R.id.focus_locked_hint));

        assertTrue(shown(R.id.quality_hint_container));
        // The quality hint's body opens the help dialog, and its close button hides the hint.
        tapHint(R.id.quality_hint_container, R.id.hint_container);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment"));
        tapHint(R.id.quality_hint_container, R.id.hint_close);
        assertFalse(shown(R.id.quality_hint_container));
    }

    @Test
    public void takenPictureGoesToCrop() {
        calibrated();
        // While an earlier picture is still being saved, the shutter only shows a toast and sends
        // nothing to the camera.
        ImageSaver.getInstance().setSaving(true);
        int asked = requests.size();
        tap(R.id.btn_take_picture);
        assertEquals(activity.getString(R.string.wait_for_photo_to_be_saved_message), ShadowToast.getTextOfLatestToast());
        assertEquals(asked, requests.size());

        ImageSaver.getInstance().setSaving(false);
        CaptureRequest still = takePicture();
        // JPEG_QUALITY is a Byte key, hence the cast; the still capture is requested at full
        // quality.
        assertEquals(100, (byte) still.get(CaptureRequest.JPEG_QUALITY));
        assertFalse("no second picture while this one is taken", view(R.id.btn_take_picture).isEnabled());

        // A 64x48 bitmap, compressed to JPEG at quality 90, is handed to the screen through the
        // com.camera.core.ImageSaver callback, as the device would after the still capture.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((com.camera.core.ImageSaver) activity).onPictureTaken(jpeg.toByteArray());
        idle();
        // After the picture arrives, the decoded picture becomes the current bitmap and the crop
        // screen opens without a source extra. The taken counter reaches 1 and the shutter works
        // again.
        assertEquals(64, ImageSaver.getInstance().getCurrentBitmap().getWidth());
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertNull(crop.getStringExtra("source"));
        assertEquals(1, AppSettings.getInstance().getPicturesTaken());
        assertTrue(view(R.id.btn_take_picture).isEnabled());
    }

    @Test
    public void turningThePhoneTurnsButtonsAndPicture() {
        calibrated();
        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity of 9.5 along x and 0.8 along y means the phone is lying on its side. The
        // following 600 ms let the screen settle on the new orientation.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9.5f, 0.8f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Both buttons turn by 90 degrees along with the phone.
        assertEquals(90f, view(R.id.white_balance_button).getRotation(), 0.1f);
        assertEquals(90f, view(R.id.reset_calibration_button).getRotation(), 0.1f);
        // Sensor at 90 degrees, phone turned to ROTATION_90: the JPEG needs no turn.
        assertEquals(0, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
    }
}
