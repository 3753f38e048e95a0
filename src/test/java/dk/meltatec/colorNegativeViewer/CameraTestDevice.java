/*
 * Supplies static helpers that the camera screen tests call in a fixed order. install runs before
 * the screen is built, surfaceAvailable starts the camera, and complete answers requests, with
 * idle pumping the loopers after each step. The test's Config registers the two shadow classes.
 * The session shadow fills the shared request list and keeps the latest callback, which complete
 * then calls with a built result. The camera manager shadow gates the open on the camera
 * permission. All state is static, so install clears it for each test.
 */
package dk.meltatec.colorNegativeViewer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device under the camera screen's tests: a back camera with a 640x480 sensor turned by 90
 * degrees, OpenGL ES 2 and an accelerometer. The app holds the camera and storage permissions,
 * and, as on a phone, opening the camera without them throws SecurityException. The capture
 * session records what the app asks of it, so a test can answer with the results a device would
 * send.
 */
final class CameraTestDevice {
    /**
     * Every request the app sends, oldest first. The list is guarded by its own lock because
     * session calls can run on the camera thread while the test reads it.
     */
    static final List<CaptureRequest> requests = new ArrayList<>();
    /**
     * Only the latest callback is kept, so complete always answers through the callback that came
     * with the last request.
     */
    static CameraCaptureSession.CaptureCallback callback;

    /**
     * Replaces both capture calls, so no frame is ever produced and results come only from
     * complete.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler handler) {
            return record(request, cb);
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler handler) {
            return record(request, cb);
        }

        /**
         * Returns the same sequence id, 1, for every request.
         */
        private int record(CaptureRequest request, CameraCaptureSession.CaptureCallback cb) {
            synchronized (requests) {
                requests.add(request);
                callback = cb;
            }
            return 1;
        }
    }

    /**
     * Checks the application's camera permission, as a phone does, before passing the open on.
     */
    @Implements(CameraManager.class)
    public static class PermissionCheckingCameraManager extends ShadowCameraManager {
        @RealObject
        private CameraManager manager;

        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
                throws CameraAccessException {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Lacking privileges to access camera service");
            }
            // The reflector's direct call bypasses this shadow, so the open does not come back
            // here and loop.
            reflector(CameraManagerReflector.class, manager).openCamera(cameraId, callback, handler);
        }
    }

    @ForType(CameraManager.class)
    interface CameraManagerReflector {
        @Direct
        void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
                throws CameraAccessException;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private CameraTestDevice() {
    }

    /**
     * Clears whatever the last test recorded, then grants the camera and both storage permissions.
     * It also declares the GL feature and an accelerometer, and adds camera 0 with the
     * characteristics set below.
     */
    static void install() {
        requests.clear();
        callback = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // Manual sensor capability lets the app set ISO and exposure directly. Digital zoom goes
        // up to 4x, and both sensor arrays are 640x480.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(640, 480));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // HAL formats: 0x21 is JPEG (BLOB), 0x22 what a SurfaceTexture takes.
        StreamConfiguration[] sizes = {new StreamConfiguration(0x21, 640, 480, false),
                new StreamConfiguration(0x22, 640, 480, false), new StreamConfiguration(0x22, 320, 240, false)};
        // Empty duration lists, so the map lists its sizes with no frame or stall durations.
        StreamConfigurationDuration[] none = {};
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // Registered under id 0, which the no-camera test removes again.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** The TextureView's surface comes up, as a window with hardware drawing would make it. */
    static void surfaceAvailable(TextureView view) {
        // Robolectric draws no window, so the texture is set by hand and the listener is called
        // directly, with the view's current size, as the framework would do when the surface
        // becomes available.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
    }

    /** Runs what the main and the camera threads have queued. */
    static void idle() {
        // Makes three passes, because work run on one looper can post to another, as camera
        // callbacks post back to the main thread. Loopers whose threads have ended are skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been recorded yet.
     */
    static CaptureRequest lastRequest() {
        synchronized (requests) {
            return requests.get(requests.size() - 1);
        }
    }

    /** The camera answers the last request with a result holding the given AF state. */
    static void complete(int afState, int aeMode, int sensitivity) {
        // Needs a recorded request and its callback, so a session must already have started. The
        // session argument is null, and exposure time and frame duration are fixed, so only focus
        // state, exposure mode and ISO vary between calls.
        CaptureRequest request = lastRequest();
        callback.onCaptureCompleted(null, request, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_MODE, aeMode)
                .set(CaptureResult.SENSOR_SENSITIVITY, sensitivity)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
                .set(CaptureResult.SENSOR_FRAME_DURATION, 33_000_000L)
                .build());
        idle();
    }
}
