/*
 * Runs one Camera2 camera behind a TextureView: it picks sizes, shows a live preview, handles
 * tap-to-focus and pinch zoom, and hands JPEG bytes to an ImageSaver. A host supplies the view,
 * texture, listeners and error callback, then calls openCamera; onResume must have started the
 * background thread first, because requests and the ImageReader post to its handler. After the
 * device opens, startPreview builds a session over the preview surface and the ImageReader
 * surface, and every later request goes through captureCallback. That callback drives a small
 * state machine in captureState, keeps sensorState current and re-arms the repeating preview after
 * tagged one-shot requests. In calibration mode loadSensorState supplies fixed exposure values,
 * and auto exposure is switched off with them once focus settles.
 */
package com.camera.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.camera.core.CameraErrorCode;
import com.camera.core.ErrorCallback;
import com.camera.core.ImageSaver;
import com.camera.core.sensor.SensorState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Callers reach the fragment through getInstance, which marks it retained so camera state survives
 * configuration changes. Views and listeners must be set on it before openCamera, because
 * openCamera reads the TextureView size and the callbacks call the listeners without null checks.
 */
@SuppressWarnings("UnusedParameters")
public class CameraFragment extends Fragment {

    /**
     * Maps Surface rotation constants to degrees for getJpegOrientation; for example ROTATION_0
     * yields 90 and ROTATION_270 yields 180.
     */
    private static final SparseIntArray DISPLAY_ORIENTATIONS = new SparseIntArray();

    static {
        DISPLAY_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DISPLAY_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DISPLAY_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DISPLAY_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Values for captureState. lockFocus sets WAITING_LOCK in auto focus mode and
     * WAITING_PRECAPTURE in manual mode, and process moves to PICTURE_TAKEN when it issues the
     * still capture.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static CameraFragment instance;

    /**
     * Filled in by chooseOptimalSize and read only by the debug text built when session
     * configuration fails; the index 1 to 5 names the branch that chose the preview size.
     */
    private static int previewChoiceCount = 0;
    private static int previewChoiceIndex = 0;
    /**
     * One permit. openCamera takes it, and onOpened, closeDevice or an openCamera error path gives
     * it back, so closeCamera's acquire waits out an open still in flight.
     */
    private final Semaphore cameraLock = new Semaphore(1);

    private int awbMode;
    private boolean cameraOpened;
    private HandlerThread backgroundThread;
    private boolean captureInProgress;
    private Handler backgroundHandler;
    private int captureState = STATE_PREVIEW;
    private FocusStateListener focusStateListener;
    /**
     * Counts AF results seen while waiting for a focus lock; process takes the picture anyway once
     * it reaches 30.
     */
    private int afCallbackCount;
    private ErrorCallback errorCallback;
    private int deviceOrientation = 0;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    /**
     * Set by the session's onConfigured; together with cameraOpened it makes up isCameraReady,
     * which gates every request method.
     */
    private boolean sessionReady = false;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Set when the camera lists the MANUAL_SENSOR capability; triggerFocus does nothing without
     * it.
     */
    private boolean manualFocusSupported;
    /**
     * Full sensor pixel array size, used to size and place metering rectangles and to scale tap
     * coordinates when there is no crop region.
     */
    private Size pixelArraySize;
    private boolean afRegionsSupported;
    private boolean aeRegionsSupported;
    /**
     * Written into CONTROL_AE_LOCK by applyCaptureSettings; setAeMode, onCalibrationStarted and
     * resetCalibration change it.
     */
    private boolean aeLocked;
    /**
     * Stops the calibration path in process from sending more than one AE-off request; onResume
     * clears it.
     */
    private boolean aeOffTriggered = false;

    private PreviewSizeListener sizeListener;

    private boolean calibrated;
    /**
     * Set by loadSensorState and cleared by resetCalibration. While set, onCaptureCompleted leaves
     * sensorState alone, so the loaded exposure values survive incoming results.
     */
    private boolean calibrationPending;

    private boolean whiteBalanceEnabled;
    private boolean noiseReductionEnabled;

    private Surface previewSurface;

    /**
     * Zoomed crop rectangle in active-array coordinates; null means no zoom, and
     * applyCaptureSettings then uses defaultCropRegion.
     */
    protected Rect cropRegion;
    /**
     * Crop region read once from the first builder passed to applyCaptureSettings, before any zoom
     * crop has been written into it.
     */
    private Rect defaultCropRegion;
    /**
     * Least change in finger spacing, in pixels, that counts as a zoom step; onAttach sets it to 8
     * dp rounded.
     */
    private int touchSlop;

    /**
     * Finger spacing at the last zoom step; 0 means the next two-finger event only records a
     * baseline.
     */
    protected float fingerSpacing = 0F;
    /**
     * Capped to maxZoom in openCamera; the pinch steps themselves clamp against maxZoom.
     */
    protected float zoomLimit = 2F;
    protected float zoom = 1F;
    protected float maxZoom;
    private ValueListener valueListener;
    /**
     * Last ISO passed to valueListener, so notifySensitivityChange reports only changes.
     */
    private int lastSensitivity;
    /**
     * Focus point in sensor coordinates, computed by triggerFocus and used for the AF region in
     * manual focus mode.
     */
    private float focusY;
    private float focusX;
    private int lastFocusState;
    /**
     * 0 selects continuous-picture auto focus with a centred AF region; 1 selects macro AF at the
     * tapped point.
     */
    private int focusMode = 0;

    private ImageSaver imageSaver;

    /**
     * Exposure time, ISO and frame duration, either copied from the latest result or loaded by
     * loadSensorState; setAeMode writes these values into requests when AE is off.
     */
    private SensorState sensorState = new SensorState();
    /**
     * Set when an AF-trigger request completes; only log messages read it.
     */
    private boolean tryReloadSensorData;

    private TextureView textureView;
    /**
     * Last value passed to setRepeatingPreview, reused by refreshPreview so that a zoom change
     * keeps it.
     */
    private boolean aeOffMode;
    /**
     * Index into the camera id list; openCamera falls back to 0 if it is out of range.
     */
    private int cameraIndex = 0;

    private ImageReader imageReader;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private SurfaceTexture surfaceTexture;

    private Size previewSize;
    private Size videoSize;
    private Size stillSize;

    private Integer sensorOrientation;
    /**
     * JPEG images arrive in a single plane, so the bytes of plane 0 are the whole file; they are
     * copied into an array and passed to imageSaver on the background handler thread.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            imageSaver.onPictureTaken(bytes);
        }
    };

    /**
     * Receives results for the repeating preview and for every one-shot request that passes it;
     * both partial and complete results go through process.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Advances captureState from AF state and AE mode. In preview it tracks focus changes and
        // the calibration AE-off step; in the waiting states it decides when captureStillPicture
        // runs.
        private void process(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
            Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);

            // Preview results arrive every frame, so only the rarer capture states are logged.
            if (captureState != STATE_PREVIEW) {
                Log.d("CameraFragment", "process() called with: state = [" + captureState + "], " +
                        "focusState = [" + focusMode + "], tryReloadSensorData = [" + tryReloadSensorData + "]" +
                        "  " + "result = [" + result + "]");
            }

            switch (captureState) {
                case STATE_PREVIEW: {
                    if (afState != null) {
                        updateFocusState(afState);
                        // A manual focus that ends NOT_FOCUSED_LOCKED falls back to continuous
                        // auto focus; cancelThenAutoAf also resets focusMode to 0, so this fires
                        // once per failed tap.
                        if (focusMode == 1 && afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            Log.d("CameraFragment", "Manual focus but could not lock. Revert to autofocus");
                            Log.d("CameraFragment", "process() called with: state = [" + captureState + "], " +
                                    "focusState = [" + focusMode + "], tryReloadSensorData = [" + tryReloadSensorData + "]" +
                                    "  " + "result = [" + result + "]");

                            cancelThenAutoAf();
                        }

                        // With calibration pending, auto exposure is switched off once focus is
                        // reached, which fixes exposure to the values in sensorState.
                        // aeOffTriggered limits this to one request until onResume() clears it. The AE
                        // mode check skips results that already report AE off.
                        if ((afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                                && calibrationPending
                                && aeMode != null && aeMode == CaptureResult.CONTROL_AE_MODE_ON && !aeOffTriggered) {
                            setAeModeOff(true);
                            aeOffTriggered = true;
                        }
                    }
                    break;
                }
                // Takes the picture as soon as AF reports focused-locked, not-focused-locked or
                // passive-focused. If none arrives, results one to thirty raise the counter to 30
                // and the thirty-first result takes the picture and resets it.
                case STATE_WAITING_LOCK: {
                    if (afState != null) {
                        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                                || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {
                            captureStillPicture();
                        } else if (afCallbackCount < 30) {
                            Log.d("CameraFragment", String.format("Still waiting for AF lock. AF state was [%d]", afState));
                            afCallbackCount++;
                        } else {
                            Log.d("CameraFragment", String.format("Unable to get AF lock, but taking picture. AF state was [%d], callback count was [%d]", afState, afCallbackCount));
                            afCallbackCount = 0;
                            captureStillPicture();
                        }
                    }
                    break;
                }
                // In manual focus lockFocus sends no trigger and only sets WAITING_PRECAPTURE, so
                // the next result of the running preview moves to PICTURE_TAKEN and captures.
                case STATE_WAITING_PRECAPTURE:
                case STATE_WAITING_NON_PRECAPTURE: {
                    captureState = STATE_PICTURE_TAKEN;
                    captureStillPicture();
                    break;
                }
            }
        }

        // Completed results feed process first, then refresh sensorState unless calibration is
        // pending, then react to tagged one-shot requests. Tags are compared by reference against
        // the same string literals that were passed to setTag.
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result);
            if (!calibrationPending) {
                if (sensorState == null) {
                    sensorState = new SensorState();
                }

                // Any of these keys may be missing from a result; notifySensitivityChange relies
                // on SensorState.isValid before reading the values.
                Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                sensorState = new SensorState(exposureTime, sensitivity, frameDuration);
                notifySensitivityChange();
            }

            if (captureState == STATE_PREVIEW) {
                // Once the AF-trigger capture or the AE-mode capture completes in preview, the
                // repeating request is rebuilt from previewRequestBuilder, so the preview picks up
                // the AF and AE settings those one-shot requests applied.
                if ("TAG_AF_TRIGGER_START" == request.getTag()) {
                    tryReloadSensorData = true;
                    setRepeatingPreview(true);
                }

                if ("TAG_AE_OFF" == request.getTag()) {
                    setRepeatingPreview(true);
                }
            }
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(partialResult);
        }

    };

    /**
     * {@link CameraDevice.StateCallback} is called when the state of {@link #cameraDevice} changes.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        // closeDevice gives back cameraLock only when onOpened has not run yet, so a disconnect
        // during opening does not leave openCamera or closeCamera blocked.
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            Log.d("CameraFragment", "onDisconnected() called with: cameraDevice = [" + cameraDevice + "]");
            closeDevice(cameraDevice);
        }

        // After closing the device the hosting activity is finished; nothing here tries to reopen.
        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Log.d("CameraFragment", "onError() called with: cameraDevice = [" + cameraDevice + "], error = [" + error + "]");
            closeDevice(cameraDevice);
            Log.e("CameraFragment", "CameraDevice.StateCallback onError() " + error);

            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        // The lock is released before the preview starts, so closeCamera can proceed even if
        // startPreview returns early because the texture is not yet available.
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            cameraLock.release();
            CameraFragment.this.cameraDevice = cameraDevice;
            cameraOpened = true;
            startPreview();

            if (textureView != null) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
        }
    };
    /**
     * A confirmed single tap passes its view coordinates to triggerFocus; two-finger events reach
     * handlePinchZoom instead, through the touch listener set in setTextureView.
     */
    GestureDetector gestureDetector = new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
            triggerFocus(e.getX(), e.getY());
            return super.onSingleTapConfirmed(e);
        }
    });

    /**
     * Keeps only sizes with the same aspect ratio as aspectRatio (integer math: height ==
     * width*h/w) and prefers the smallest that covers the view within the maximum. Example: view
     * 1080x1920, max 1920x1080, ratio 4000x3000, choices 1440x1080, 1280x960 and 4000x3000: the
     * first two match but are shorter than 1920, so both are not big enough, and the larger,
     * 1440x1080, is chosen with index 2.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();

        // Sizes with the right ratio that exceed the maximum but are under 4000 wide; the smallest
        // of them is the third fallback.
        List<Size> tooLarge = new ArrayList<>();

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        previewChoiceCount = choices.length;
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            } else if (option.getHeight() == option.getWidth() * h / w && option.getWidth() < 4000) {
                tooLarge.add(option);
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            previewChoiceIndex = 1;
            return Collections.min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            previewChoiceIndex = 2;
            return Collections.max(notBigEnough, new SizeComparator());
        } else if (tooLarge.size() > 0) {
            previewChoiceIndex = 3;
            return Collections.min(tooLarge, new SizeComparator());
        } else {
            Log.e("CameraFragment", "Couldn't find any suitable preview size");
            // If no size matches the ratio, the middle entry of the array is used, for example
            // index 3 of 7 choices.
            if (choices.length > 1) {
                previewChoiceIndex = 4;
                return choices[choices.length / 2];
            } else {
                previewChoiceIndex = 5;
                return choices[0];
            }
        }
    }

    /**
     * Creates the one shared instance on first call; setRetainInstance keeps it across activity
     * recreation.
     */
    public static CameraFragment getInstance() {
        if (instance == null) {
            instance = new CameraFragment();
            instance.setRetainInstance(true);
        }

        return instance;
    }

    /**
     * Returns the first preferred value that appears in availableValues, checked in the order
     * given; a null array or no match gives defaultValue. Example: available {0, 1, 2} with
     * preferred (2, 1) returns 2.
     */
    private Integer chooseAvailableValue(int[] availableValues, Integer defaultValue, Integer... preferredValues) {
        ArrayList<Integer> availableMode = new ArrayList<>();
        if (availableValues == null) {
            return defaultValue;
        }
        for (int mode : availableValues) {
            availableMode.add(mode);
        }
        for (Integer preferredMode : preferredValues) {
            if (availableMode.contains(preferredMode)) {
                return preferredMode;
            }
        }

        return defaultValue;
    }

    /**
     * Also clears cameraDevice and cameraOpened, so the early return in openCamera does not block
     * a later reopen.
     */
    private void closeDevice(CameraDevice device) {
        // Once onOpened has run, the lock is already given back.
        if (!cameraOpened) cameraLock.release();
        device.close();
        cameraDevice = null;
        cameraOpened = false;
    }

    /**
     * Writes the shared request settings into a builder: AF mode and regions, AE region and lock,
     * noise reduction, AWB mode and crop region. The preview builder is reused across requests, so
     * this reapplies everything each time and clears any tag left from an earlier one-shot
     * request.
     */
    private void applyCaptureSettings(CaptureRequest.Builder requestBuilder, boolean aeOff) {
        if (focusMode == 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_MACRO);
        }
        requestBuilder.setTag(null);

        // The metering rectangle's corner is the centre of the array: (2000, 1500) for a 4000x3000
        // array. In manual mode the tapped point is the corner instead.
        int arrayCenterY = (int) (pixelArraySize.getHeight() * 0.5f);
        int arrayCenterX = (int) (pixelArraySize.getWidth() * 0.5f);
        MeteringRectangle aeRect = createMeteringRectangle(arrayCenterX, arrayCenterY);
        // In manual mode the AF rectangle starts at the tapped sensor point, while the AE
        // rectangle stays at the centre.
        MeteringRectangle afRect = focusMode == 0 ? createMeteringRectangle(arrayCenterX, arrayCenterY) :
                createMeteringRectangle((int) this.focusX, (int) this.focusY);
        Log.d("CameraFragment", "Metering rect: " + aeRect.toString());
        if (afRegionsSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{afRect});
        }
        if (aeRegionsSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{aeRect});
        }
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, aeLocked);
        Log.d("CameraFragment", "AE Locking: " + aeLocked);

        applyNoiseReduction(requestBuilder, CaptureResult.NOISE_REDUCTION_MODE_FAST);

        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, this.awbMode);

        // Captured on the first call, before any zoom crop has been written into a builder, so
        // that resetZoom can return to the unzoomed view.
        if (defaultCropRegion == null) {
            defaultCropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        }
        if (cropRegion != null) {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        } else {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, defaultCropRegion);
        }
    }

    /**
     * Uses the first of preferredModes that the device lists. When disabled, the mode is set to OFF,
     * but only if a requested mode is listed. If none is listed, the builder is left unchanged.
     */
    private void applyNoiseReduction(CaptureRequest.Builder requestBuilder, Integer... preferredModes) {
        // With null as the default, a device that lists none of preferredModes returns null and
        // leaves the builder's noise reduction unchanged.
        Integer noiseReductionMode = chooseAvailableValue(cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES), null, preferredModes);
        if (noiseReductionMode != null && noiseReductionEnabled) {
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReductionMode);
        } else if (noiseReductionMode != null) {
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraCharacteristics.NOISE_REDUCTION_MODE_OFF);
        } else {
            Log.w("CameraFragment", "No noise reduction modes available");
        }
    }

    /**
     * Devices that report zero AF regions, or no value at all, are treated as unable to take an AF
     * region, and applyCaptureSettings then leaves CONTROL_AF_REGIONS unset.
     */
    private boolean isAfMeteringSupported(CameraCharacteristics characteristics) {
        Integer maxRegionsAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        boolean supported = maxRegionsAf != null && maxRegionsAf >= 1;
        Log.d("CameraFragment", String.format("AF MeteringArea supported [%b]", supported));
        return supported;
    }

    /**
     * Each time the finger spacing moves by at least touchSlop, zoom changes by 0.1 and is clamped
     * to the range 1 to maxZoom, and a centred crop is built. Example: active array 4000x3000 at
     * zoom 2.0 gives ratio 0.5, removes 2000x1500 and yields crop (1000, 750, 3000, 2250). Any
     * exception is swallowed, and the event is consumed unless the array size is unknown.
     */
    private boolean handlePinchZoom(MotionEvent event) {
        try {
            Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect == null) return false;
            if (event.getPointerCount() == 2) {
                float currentFingerSpacing = getFingerSpacing(event);
                Log.d("CameraFragment", "Finger spacing: " + currentFingerSpacing);

                // The first two-finger event after a reset only records a baseline spacing.
                if (fingerSpacing == 0) {
                    fingerSpacing = currentFingerSpacing;
                } else if (Math.abs(fingerSpacing - currentFingerSpacing) >= touchSlop) {

                    if (currentFingerSpacing > fingerSpacing) {
                        // Clamps to maxZoom: with maxZoom 4 and zoom 3.95, zoom becomes exactly 4
                        // instead of 4.05.
                        if ((maxZoom - zoom) <= 0.1f) zoom += maxZoom - zoom;
                        else zoom += 0.1f;
                    } else if (currentFingerSpacing < fingerSpacing) {
                        // Clamps to 1: zoom 1.05 becomes 1.0 instead of 0.95.
                        if ((zoom - 0.1f) < 1) zoom -= zoom - 1;
                        else zoom -= 0.1f;
                    }

                    float ratio = 1 / zoom;

                    int croppedWidth = rect.width() - Math.round(rect.width() * ratio);
                    int croppedHeight = rect.height() - Math.round(rect.height() * ratio);

                    cropRegion = new Rect(croppedWidth / 2, croppedHeight / 2,
                            rect.width() - croppedWidth / 2, rect.height() - croppedHeight / 2);

                    if (valueListener != null) valueListener.onZoomChanged(zoom);
                    refreshPreview();
                    // The baseline moves only after a step, so small movements add up until they
                    // exceed touchSlop.
                    fingerSpacing = currentFingerSpacing;
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return true;
    }

    /**
     * quitSafely lets queued callbacks finish before the looper stops, and join waits for that;
     * the fields are cleared only once join returns normally.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With white balance disabled the mode is AUTO. Otherwise the first listed of incandescent,
     * warm fluorescent and fluorescent is used, in that order, and AUTO is used if none is listed.
     */
    private int getWhiteBalanceMode() {
        if (!whiteBalanceEnabled) {
            Log.d("CameraFragment", "Control White Balance DISABLED. Using AWB_MODE_AUTO");
            return CaptureRequest.CONTROL_AWB_MODE_AUTO;
        }

        Integer whiteBalanceMode = chooseAvailableValue(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AWB_MODE_AUTO,
                CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
                CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT,
                CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);

        Log.d("CameraFragment", "Control White Balance ENABLED. Using AWB_MODE_ " + whiteBalanceMode);

        return whiteBalanceMode;
    }

    private boolean isCameraReady() {
        return sessionReady && cameraOpened;
    }

    /**
     * The sensor output is landscape while the view is treated as portrait, so preview width and
     * height are swapped, then scaled up until both view sides are covered. Example: view
     * 720x1000, preview 1280x720: scale = max(720/720, 1000/1280) = 1, giving 720x1280, which
     * overfills the 1000-pixel height.
     */
    private void notifyPreviewSize() {
        int viewW = textureView.getWidth(),
                viewH = textureView.getHeight(),
                previewW = videoSize.getWidth(),
                previewH = videoSize.getHeight();

        float scale = Math.max(
                (float) viewW / previewH,
                (float) viewH / previewW);

        int newW = (int) Math.ceil(scale * previewH);
        int newH = (int) Math.ceil(scale * previewW);

        if (sizeListener != null) {
            sizeListener.onPreviewSizeChanged(newW, newH);
        }
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        // Does nothing until startPreview has built the builder and the session is configured.
        if (previewRequestBuilder != null && captureSession != null) {
            try {
                if (focusMode == 0 /*Auto focus*/) {
                    // This is how to tell the camera to lock focus.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_START);

                    // Tell #captureCallback to wait for the lock.
                    captureState = STATE_WAITING_LOCK;
                    // The trigger is sent once as a single capture; its results reach process in
                    // STATE_WAITING_LOCK.
                    CaptureRequest captureRequest = previewRequestBuilder.build();
                    captureSession.capture(captureRequest, captureCallback,
                            backgroundHandler);
                } else {
                    // Manual focus already holds a focus point, so no trigger is sent; the next
                    // preview result starts the capture.
                    captureState = STATE_WAITING_PRECAPTURE;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs an open device, an available texture and a chosen previewSize, otherwise it returns
     * quietly. The session is built with both the preview surface and the ImageReader surface so
     * still captures can target the reader without reconfiguring, while the preview builder
     * targets only the preview surface.
     */
    private void startPreview() {
        Log.d("CameraFragment", "startPreview() called");
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            List<Surface> surfaces = new ArrayList<>();
            // This is the output Surface we need to start preview.
            assert this.surfaceTexture != null;
            this.previewSurface = new Surface(surfaceTexture);
            surfaces.add(this.previewSurface);
            surfaces.add(this.imageReader.getSurface());

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder.addTarget(this.previewSurface);

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        // Marks the camera ready, resets to preview state and sends the first
                        // one-shot request. With calibration pending, AF is restarted so that a
                        // focused result can switch AE off; otherwise AE is switched on. Either
                        // request's completion starts the repeating preview.
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            Log.d("CameraFragment", "onConfigured() called with: cameraCaptureSession = [" + cameraCaptureSession + "]");
                            sessionReady = true;
                            captureSession = cameraCaptureSession;
                            captureState = STATE_PREVIEW;

                            if (calibrationPending) cancelThenAutoAf();
                            else setAeModeOff(false);
                        }

                        @Override
                        public void onReady(@NonNull CameraCaptureSession session) {
                            super.onReady(session);
                        }

                        // Collects the chosen sizes, camera id, preview size choice and device
                        // model into the message passed to errorCallback, which must be set
                        // whenever an activity is attached.
                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            FragmentActivity activity = getActivity();

                            sessionReady = false;
                            Log.e("CameraFragment", "config failed: " + cameraCaptureSession);
                            if (activity != null) {
                                String debugInfo = "Video Size: " + videoSize
                                        + "\nPreview size: " + previewSize
                                        + "\nSurface size: " + textureView.getWidth() + " x " + textureView.getHeight()
                                        + " \nCamera id: " + cameraCaptureSession.getDevice().getId()
                                        + " \nStill capture size: " + stillSize + " \nChoices for size: " + previewChoiceCount
                                        + " \nOption picked: " + previewChoiceIndex
                                        + " \nBuild model: " + Build.MODEL;
                                errorCallback.onError(CameraErrorCode.CAMERA_SESSION_CONFIGURATION_FAILED, debugInfo);
                            }
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the repeating request with the last aeOffMode, used after zoom changes.
     */
    private void refreshPreview() {
        setRepeatingPreview(aeOffMode);
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * {@link #captureCallback} from lockFocus().
     */
    private void captureStillPicture() {
        // captureInProgress blocks a second capture when consecutive results reach process before
        // the first capture finishes. Only openCamera clears it.
        try {
            final Activity activity = this.getActivity();
            if (null == activity || null == cameraDevice || !isCameraReady() || captureInProgress) {
                return;
            }
            Log.d("CameraFragment", "captureStillPicture() called");

            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(this.imageReader.getSurface());

            applyCaptureSettings(captureBuilder, true);

            // Called after applyCaptureSettings so that HIGH_QUALITY, when listed, replaces the
            // FAST mode set there for still pictures.
            applyNoiseReduction(captureBuilder, CaptureResult.NOISE_REDUCTION_MODE_HIGH_QUALITY, CaptureResult.NOISE_REDUCTION_MODE_FAST);

            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(this.deviceOrientation));
            // JPEG quality 100 is the highest setting.
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

            CameraCaptureSession.CaptureCallback captureCb = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                }
            };
            captureInProgress = true;
            // The repeating preview stops before the single still request is sent to the
            // ImageReader surface.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), captureCb, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel and trigger go out as two separate captures in that order, so the manual trigger
     * starts from a reset AF state.
     */
    private void cancelThenManualAf() {
        Log.d("CameraFragment", "cancelThenTriggerManualAF() called");
        cancelAf();
        triggerManualAf();
    }

    private void cancelThenAutoAf() {
        Log.d("CameraFragment", "cancelThenTriggerAutoAF() called");
        cancelAf();
        triggerAutoAf();
    }

    /**
     * Stops the repeating preview, sends an AE-on request, then sends one request with AF mode OFF
     * and a CANCEL trigger to reset any running AF sequence. The AE request's tag completion
     * restarts the repeating preview.
     */
    private void cancelAf() {
        Log.d("CameraFragment", "cancelAF() called");
        if (captureSession == null || !isCameraReady()) return;

        try {
            captureSession.stopRepeating();
            setAeModeOff(false);
            applyCaptureSettings(previewRequestBuilder, false);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

            previewRequestBuilder.setTag("TAG_CANCEL_AF");
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void triggerAutoAf() {
        Log.d("CameraFragment", "triggerAutoAF() called");

        this.focusMode = 0;
        triggerAf();
    }

    private void triggerManualAf() {
        Log.d("CameraFragment", "triggerManualAF() called");

        this.focusMode = 1;
        triggerAf();
    }

    /**
     * In manual mode this sends AF_TRIGGER_START with macro AF on the tapped region. In auto mode
     * it sends only the settings with continuous AF. The tag makes onCaptureCompleted restart the
     * repeating preview when the request completes.
     */
    private void triggerAf() {
        Log.d("CameraFragment", "triggerAF() called");
        if (captureSession == null || !isCameraReady()) return;

        applyCaptureSettings(previewRequestBuilder, false);
        if (this.focusMode == 1) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        }

        previewRequestBuilder.setTag("TAG_AF_TRIGGER_START");
        try {
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls valueListener only when ISO differs from the last value seen; valueListener must be
     * set once results arrive with valid sensor data.
     */
    private void notifySensitivityChange() {
        if (sensorState.isValid()) {
            Integer currSens = sensorState.getSensitivity();
            if (currSens != lastSensitivity) {
                valueListener.onIsoChanged(currSens);
            }
            lastSensitivity = currSens;
        }
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Euclidean distance between the first two pointers, in view pixels.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Each side is 10% of the shorter pixel-array side, for example 300 for 4000x3000. The weight
     * is one below METERING_WEIGHT_MAX.
     */
    private MeteringRectangle createMeteringRectangle(int left, int top) {
        // The cast truncates, so a 4000x3000 array gives exactly 300, and a 4032x3024 array gives
        // 302.
        int areaSize = (int) (Math.min(pixelArraySize.getWidth(), pixelArraySize.getHeight()) * 0.1f);
        return new MeteringRectangle(left, top,
                areaSize, areaSize, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * With AE off, the builder gets manual exposure time, frame duration and ISO from sensorState,
     * and aeLocked is set. With AE on, AE_MODE_ON is written to previewRequestBuilder and aeLocked
     * is cleared.
     */
    private void setAeMode(CaptureRequest.Builder requestBuilder, boolean aeOff) {
        if (aeOff) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, sensorState.getExposureTime());
            requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, sensorState.getFrameDuration());
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensorState.getSensitivity());
            aeLocked = true;
        } else {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
            aeLocked = false;
        }
    }

    /**
     * Devices that report zero AE regions, or no value at all, are treated as unable to take an AE
     * region, and applyCaptureSettings then leaves CONTROL_AE_REGIONS unset.
     */
    private boolean isAeMeteringSupported(CameraCharacteristics characteristics) {
        Integer maxRegionsAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        boolean supported = maxRegionsAe != null && maxRegionsAe >= 1;
        Log.d("CameraFragment", String.format("AE MeteringArea supported [%b]", supported));
        return supported;
    }

    /**
     * Notifies only on a change of AF state. Only a FOCUSED_LOCKED state in manual mode counts as
     * locked; every other change, including a lock in auto mode, is reported as unlocked.
     * focusStateListener must be set.
     */
    private void updateFocusState(int afState) {
        if (afState != lastFocusState) {
            if (focusMode == 1 && afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                focusStateListener.onFocusLocked();
            } else {
                focusStateListener.onFocusUnlocked();
            }
        }
        lastFocusState = afState;
    }

    /**
     * Adds sensor orientation, the mapped display degrees and 270, modulo 360. Example: sensor 90
     * at ROTATION_0 gives (90 + 90 + 270) % 360 = 90; at ROTATION_90 it gives (90 + 0 + 270) % 360
     * = 0.
     */
    private int getJpegOrientation(int deviceOrientation) {
        // Map the display rotation to degrees
        deviceOrientation = DISPLAY_ORIENTATIONS.get(deviceOrientation);

        return (sensorOrientation + deviceOrientation + 270) % 360;
    }

    /**
     * Reapplies all shared settings to the preview builder and replaces the repeating request;
     * skipped when the camera is not ready.
     */
    private void setRepeatingPreview(boolean aeOff) {
        if (cameraDevice == null || !isCameraReady()) return;
        try {
            Log.d("CameraFragment", "Updating preview");
            this.aeOffMode = aeOff;
            applyCaptureSettings(previewRequestBuilder, aeOff);
            // A focus trigger is sent once, never repeated with every frame.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one capture with the new AE mode, tagged so that onCaptureCompleted restarts the
     * repeating preview with it; skipped before a session exists.
     */
    private void setAeModeOff(boolean isOff) {
        if (captureSession == null) return;

        Log.d("CameraFragment", "setAEModeOff() called with: isOff = [" + isOff + "]");
        setAeMode(previewRequestBuilder, isOff);

        previewRequestBuilder.setTag("TAG_AE_OFF");
        try {
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears aeOffTriggered so calibration can switch AE off again in the new session. The
     * background thread starts here; the camera itself is opened by the host through openCamera.
     */
    @Override
    public void onResume() {
        super.onResume();
        aeOffTriggered = false;
        startBackgroundThread();
        Log.d("CameraFragment", "onResume() called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CameraFragment", "onPause() called");
    }

    /**
     * Maps a tap in view coordinates to sensor coordinates inside the current crop region,
     * depending on sensor orientation. Example: sensor 90, view 1080x1920, no crop on a 4000x3000
     * array: scale = max(3000/1080, 4000/1920) = 2.78, so a tap at (540, 960) gives focusX 960 *
     * 2.78 = 2667 and focusY (1080 - 540) * 2.78 = 1500.
     */
    public void triggerFocus(float x, float y) {
        Log.d("CameraFragment", "triggerFocus() called with: x = [" + x + "], y = [" + y + "]");
        if (!manualFocusSupported) {
            Log.d("CameraFragment", "triggerFocus: Manual focus is not supported");
            return;
        }
        int cropX = 0;
        int cropY = 0;

        int cropHeight = pixelArraySize.getHeight();
        int cropWidth = pixelArraySize.getWidth();

        if (cropRegion != null) {
            cropX = cropRegion.left;
            cropY = cropRegion.top;
            cropHeight = cropRegion.height();
            cropWidth = cropRegion.width();
        }

        // Without a known sensor orientation, nothing is computed and no focus request is sent.
        if (this.sensorOrientation != null) {
            if (this.sensorOrientation == 90) {
                float scaleF = Math.max(
                        (float) cropHeight / this.textureView.getWidth(),
                        (float) cropWidth / this.textureView.getHeight());
                this.focusX = y * scaleF;
                this.focusY = (this.textureView.getWidth() - x) * scaleF;
            } else if (this.sensorOrientation == 270) {
                float scaleF = Math.max(
                        (float) cropHeight / this.textureView.getWidth(),
                        (float) cropWidth / this.textureView.getHeight());
                this.focusX = (this.textureView.getHeight() - y) * scaleF;
                this.focusY = x * scaleF;
            } else if (this.sensorOrientation == 0) {
                float scale = Math.max(
                        (float) cropHeight / this.textureView.getHeight(),
                        (float) cropWidth / this.textureView.getWidth());
                this.focusX = x * scale;
                this.focusY = y * scale;
            } else {
                float scale = Math.max(
                        (float) cropHeight / this.textureView.getHeight(),
                        (float) cropWidth / this.textureView.getWidth());
                this.focusX = (this.textureView.getWidth() - x) * scale;
                this.focusY = (this.textureView.getHeight() - y) * scale;
            }

            // The scaled point is relative to the crop region, so its top-left corner is added to
            // reach active-array coordinates.
            this.focusX += cropX;
            this.focusY += cropY;

            cancelThenManualAf();
        }
    }

    /**
     * Only the landscape rotations get a transform; otherwise an identity matrix is set. The
     * buffer rect swaps preview width and height, is scaled to cover the view and is rotated by 90
     * * (rotation - 2): ROTATION_90 (1) gives -90 and ROTATION_270 (3) gives 90.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = this.getActivity();
        if (this.textureView == null || this.previewSize == null || activity == null) {
            return;
        }
        Matrix matrix = new Matrix();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            RectF viewRect = new RectF(0.0f, 0.0f, viewWidth, viewHeight);

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            RectF bufferRect = new RectF(0.0f, 0.0f, this.previewSize.getHeight(), this.previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        this.textureView.setTransform(matrix);
    }

    /**
     * imageSaver and touchSlop are set only when the host context implements ImageSaver. Example:
     * at density 2.625, touchSlop is (int)(21 + 0.5) = 21 pixels.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImageSaver) {
            imageSaver = (ImageSaver) context;
            touchSlop = (int) (8 * getResources().getDisplayMetrics().density + .5f);
            Log.d("CameraFragment", "onAttach() called with: context = [" + context + "]");
        }
    }

    /**
     * The texture must be set before startPreview, which sizes its buffer and wraps it in the
     * preview Surface.
     */
    public void setPreviewTexture(SurfaceTexture previewSurface) {
        Log.d("CameraFragment", "setPreviewTexture() called with: previewSurface = [" + previewSurface + "]");
        this.surfaceTexture = previewSurface;
    }

    /**
     * Two-pointer events go to pinch zoom and skip the gesture detector; all other events feed the
     * detector for taps. The listener reports every event as handled.
     */
    public void setTextureView(TextureView view) {
        this.textureView = view;
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 2) {
                    return handlePinchZoom(event);
                }

                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    public void setSizeListener(PreviewSizeListener listener) {
        this.sizeListener = listener;
    }

    public void setFocusStateListener(FocusStateListener focusStateListener) {
        this.focusStateListener = focusStateListener;
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Loads fixed exposure values and forces auto focus mode. The pending flag makes the next
     * configured session restart AF, and a focused preview result then switches AE off with these
     * values.
     */
    public void loadSensorState(SensorState sensorState) {
        Log.d("CameraFragment", "loadSensorState() called with: sensorData = [" + sensorState + "]");
        focusMode = 0;
        this.sensorState = sensorState;
        calibrationPending = true;
        calibrated = true;
    }

    /**
     * Starts the capture sequence; the picture itself is taken later from captureCallback.
     */
    public void takePicture() {
        lockFocus();
    }

    public SensorState getSensorState() {
        Log.d("CameraFragment", "SENSOR_DATA - get : " + sensorState);
        return sensorState;
    }

    public void restartAutoFocus() {
        cancelThenAutoAf();
    }

    /**
     * Clears the crop and the pinch baseline, reports zoom 1 and reapplies the preview with the
     * default crop region.
     */
    public void resetZoom() {
        this.cropRegion = null;
        this.fingerSpacing = 0;
        this.zoom = 1f;
        if (valueListener != null) valueListener.onZoomChanged(1f);
        refreshPreview();
    }

    /**
     * Returns early without an activity or when a device is already open. Otherwise it takes
     * cameraLock, reads the characteristics, chooses the still and preview sizes, creates the
     * ImageReader and asks CameraManager to open the camera; the result arrives in
     * cameraStateCallback.
     */
    public void openCamera() {
        Log.d("CameraFragment", "openCamera() called");
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) return;
        
        if (cameraDevice != null && cameraOpened) return;

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 seconds for an earlier open or close to give back the lock before
            // giving up with an exception.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Pick the camera someone asked for.
            String[] camList = manager.getCameraIdList();
            if (camList.length <= 0) {
                Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
                cameraLock.release();
                return;
            } else if (cameraIndex >= camList.length) {
                cameraIndex = 0;
            }
            String camId = camList[cameraIndex];
            cameraCharacteristics = manager.getCameraCharacteristics(camId);
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            zoomLimit = Math.min(zoomLimit, maxZoom);

            afRegionsSupported = isAfMeteringSupported(cameraCharacteristics);
            aeRegionsSupported = isAeMeteringSupported(cameraCharacteristics);

            awbMode = getWhiteBalanceMode();
            pixelArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            // The MANUAL_SENSOR capability is taken as the sign that tap-to-focus is available.
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    manualFocusSupported = true;
                }
            }

            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Still pictures use the largest JPEG size by area, and the reader holds one image at
            // a time.
            stillSize = Collections.max(
                    Arrays.asList(cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            .getOutputSizes(ImageFormat.JPEG)), new SizeComparator());

            imageReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            // Choose appropriate video size
            videoSize = previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    this.textureView.getWidth(), this.textureView.getHeight(), 1920, 1080, stillSize);

            Log.i("CameraFragment", "openCamera() videoSize: " + videoSize + " previewSize: " + previewSize);

            // Preview and video share one size, capped at 1920x1080 and matching the still
            // picture's aspect ratio.
            notifyPreviewSize();

            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // With a null handler, CameraManager delivers the state callbacks on the calling
            // thread's looper.
            manager.openCamera(camId, cameraStateCallback, null);

            // Cleared here so that captureStillPicture can run again after a reopen.
            captureInProgress = false;

        } catch (CameraAccessException e) {
            // The lock was taken before the failing call, so it is given back before the activity
            // finishes.
            cameraLock.release();
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
            activity.finish();
        } catch (NullPointerException e) {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            e.printStackTrace();
            cameraLock.release();
            new CameraErrorDialog().show(getFragmentManager(), "dialog");
        } catch (InterruptedException e) {
            // tryAcquire was interrupted, so no permit is held and none is released.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (SecurityException e) {
            // Without camera permission, the dialog's only button opens this app's system settings
            // page and then finishes the activity.
            cameraLock.release();
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Missing permission");
            alert.setMessage("Camera permission is needed to use the app, please give the necessary permissions and try again.");
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(intent);
                    getActivity().supportFinishAfterTransition();
                }
            });
            alert.setCancelable(false);
            alert.show();
        }
    }

    public void setDeviceOrientation(int orientation) {
        this.deviceOrientation = orientation;
    }

    /**
     * Locks auto exposure for the preview; the repeating request is rebuilt only when the camera
     * is ready.
     */
    public void onCalibrationStarted() {
        Log.d("CameraFragment", "onCalibrationStarted() called");
        calibrated = true;
        aeLocked = true;
        if (isCameraReady()) setRepeatingPreview(false);
    }

    public void setCameraIndex(int index) {
        this.cameraIndex = index;
    }

    /**
     * Clears all calibration flags, reapplies the preview and restarts continuous auto focus, so
     * sensorState again follows incoming results.
     */
    public void resetCalibration() {
        Log.d("CameraFragment", "resetCalibration() called");
        calibrated = false;
        aeLocked = false;
        calibrationPending = false;
        if (isCameraReady()) {
            setRepeatingPreview(false);
            cancelThenAutoAf();
        }
    }

    /**
     * Flags are cleared first so callbacks stop treating the camera as ready, and acquiring the
     * lock waits out an open in progress. Device, session and reader are closed in that order. The
     * finally block gives back the lock, releases the preview Surface and stops the background
     * thread.
     */
    public void closeCamera() {
        Log.d("CameraFragment", "closeCamera() called");
        try {
            sessionReady = false;
            cameraOpened = false;
            cameraLock.acquire();
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }

            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraLock.release();
            if (previewSurface != null) {
                previewSurface.release();
            }

            stopBackgroundThread();
        }
    }

    public void setWhiteBalanceEnabled(boolean enabled) {
        this.whiteBalanceEnabled = enabled;
    }

    public void setNoiseReductionEnabled(boolean enabled) {
        this.noiseReductionEnabled = enabled;
    }

    /**
     * Receives the scaled preview size computed in notifyPreviewSize, so the host can size its
     * view to cover the screen.
     */
    public interface PreviewSizeListener {
        void onPreviewSizeChanged(int width, int height);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    private static class SizeComparator implements Comparator<Size> {
        /**
         * The sign of the area difference orders sizes by pixel count, so collection min and max
         * pick the smallest and largest area.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Shows an error message dialog.
     */
    public static class CameraErrorDialog extends DialogFragment {
        /**
         * Pressing OK finishes the hosting activity.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage("This device doesn't support Camera2 API.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }
}
