package dk.meltatec.colorNegativeViewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.camera.core.CameraErrorCode;
import com.camera.core.ErrorCallback;
import com.camera.core.ImageSaver;
import com.camera.core.capture.CaptureListener;
import com.camera.preview.CameraFragment;
import com.camera.core.preview.PreviewCallbacks;
import com.camera.core.sensor.SensorState;
import dk.meltatec.colorNegativeViewer.render.ColorFilterListener;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;
import dk.meltatec.colorNegativeViewer.utils.GlVersion;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;
import dk.meltatec.colorNegativeViewer.utils.settings.CalibrationState;

public class ColorNegativeCompensateShaderActivity
extends FragmentActivity
implements PreviewCallbacks.Callback, ErrorCallback, CaptureListener.Callback, ImageSaver, MatrixListener, MatrixUpdateListener {
	private SensorState savedSensorState;

	private static final String KEY_EXPOSURE_TIME = "exposureTime";
	private static final String KEY_SENSITIVITY = "sensitivity";
	private static final String KEY_FRAME_DURATION = "frameDuration";
	private static final String KEY_TEMPERATURE = "temperature";
	private static final String KEY_INVERTED = "inverted";

	private static final int PERMISSION_REQUEST = 1;
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/** Set when the permissions are asked for, cleared by the answer. */
	private boolean permissionPending = false;
	/** Set by the answer: the camera then opens and a refusal shows its dialog, with no new request. */
	private boolean permissionAnswered = false;

	private native void setNativeFlag (boolean flag);

	private NavigationDrawerController navigator = new NavigationDrawerController();

	private boolean active = true;
	private TextureView textureView;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PreviewCallbacks previewCallbacks;
	private final ColorMatrixController colorMatrixController = new ColorMatrixController(this);
	private ColorFilterListener textureSource;
	private boolean pendingRefresh = false;
	private int state;

	private int orientation = Surface.ROTATION_0;

	private void openNavigation(View view) {
		navigator.openDrawer();
	}

	private boolean ready = false;

	/**
	 * True from the moment the preview surface is handed to the camera until the activity pauses.
	 */
	public boolean isCameraReady () {
		return ready;
	}

	private static final String className =
			ColorNegativeCompensateShaderActivity.class.getSimpleName();

	public static native void initNative (String path);

	private native void nativeSetup ();
	private native void nativeTeardown ();
	private native boolean nativeIsReady ();
	private native void nativeUpdate ();
	private CalibrateUIDelegate calibrateUIDelegate;

	private CameraFragment cameraFragment;

	private void enableCalibrationControls () {
		this.calibrateUIDelegate.setCalibrationEnabled(true, true);
	}

	private native void nativeResume ();
	private native void nativeRelease ();
	native void releaseNative ();

	/**
	 * The preview shows the camera through the matrix: the TextureView draws its frames with a
	 * layer paint that carries the matrix as colour filter.
	 */
	@Override
	public void applyMatrix (ColorMatrix matrix) {
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		this.textureView.setLayerPaint(paint);
	}

	/**
	 * The current camera frame becomes the source of a new matrix. TextureView.getBitmap gives the
	 * frame as the camera sent it, without the layer paint.
	 */
	@Override
	public void requestRedraw () {
		if (isCameraReady()) {
			Bitmap frame = this.textureView.getBitmap();
			this.colorMatrixController.setSourceBitmap(frame);
		}
	}

	@Override
	public void onFocusUnlocked () {
		this.calibrateUIDelegate.onFocusUnlocked();
	}
	@Override
	public void onFocusLocked () {
		this.calibrateUIDelegate.onFocusLocked();
	}

	public native void onCaptureComplete ();

	@Override
	public native void onCaptureStart ();

	/**
	 * The camera delivered a picture: it becomes the photo being edited, and the crop screen opens
	 * on it. Runs on the camera's thread.
	 */
	@Override
	public void onPictureTaken (byte[] bytes) {
		AppSettings.getInstance().incrementPicturesTaken();
		dk.meltatec.colorNegativeViewer.utils.ImageSaver.getInstance().setJpeg(bytes);
		startActivity(new Intent(this, PhotoCropActivity.class));
		// The controls were turned off when the picture was asked for.
		runOnUiThread(this::enableCalibrationControls);
	}

	@Override
	public native void onFilesSaved (String[] strings);

	@Override
	public void onError (CameraErrorCode cameraErrorCode, String details) {
		runOnUiThread(() -> DialogHelper.showErrorDialogWithDetails(this,
				R.string.camera_error_title, R.string.camera_error_description, cameraErrorCode + "\n" + details));
	}

	/**
	 * The preview surface exists: the camera gets it and opens.
	 */
	protected void onSurfaceReady (SurfaceTexture surface, int width, int height) {
		this.ready = true;
		attachTexture();
	}

	public native void onNativeReady ();

	public native void onPreviewStarted ();
	public native void onPreviewStopped ();

	// Called when the activity is first created.
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		ViewStubCompat stub = findViewById(R.id.layout_stub);
		stub.setLayoutResource(R.layout.activity_camera);
		stub.inflate();
		this.navigator.setup(this);
		this.navigator.setCheckedItem(R.id.nav_camera);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_menu_white);
		toolbar.setNavigationOnClickListener(this::openNavigation);

		this.textureView = findViewById(R.id.camera_preview);
		this.textureView.setSurfaceTextureListener(this.surfaceListener);
		this.textureSource = new ColorFilterListener() {
			@Override
			public SurfaceTexture getSurfaceTexture() {
				return textureView.getSurfaceTexture();
			}

			@Override
			public void clearColorFilter() {
				textureView.setLayerPaint(null);
			}
		};

		this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		this.colorMatrixController.setListener(this);
		this.calibrateUIDelegate = new CalibrateUIDelegate(this, this.colorMatrixController);

		// The one camera fragment is kept across activities. One restored by the fragment manager
		// from saved state is replaced by it.
		this.cameraFragment = CameraFragment.getInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment restored = fragmentManager.findFragmentByTag(className);
		if (restored != this.cameraFragment) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (restored != null) {
				transaction.remove(restored);
			}
			transaction.add(this.cameraFragment, className).commit();
		}
		this.cameraFragment.setTextureView(this.textureView);
		this.cameraFragment.setFocusStateListener(this);
		this.cameraFragment.setValueListener(this.calibrateUIDelegate);
		this.cameraFragment.setErrorCallback(this);

		// A new screen has no matrix yet: it starts calibrating, with the help already shown.
		this.calibrateUIDelegate.startCalibration(this, false);

		if (GlVersion.getGlEsMajorVersion(this) < 2) {
			DialogHelper.showGlVersionError(this);
		}
	}

	@Override
	protected void onResume () {
		super.onResume();
		this.sensorManager.registerListener(this.sensorListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		// The surface outlives a pause, so it is not announced again: the camera closed in onPause
		// gets it from here.
		if (this.textureView.isAvailable()) {
			refreshSurface();
		}
	}

	@Override
	protected void onPause () {
		super.onPause();
		this.sensorManager.unregisterListener(this.sensorListener);
		this.cameraFragment.closeCamera();
		this.ready = false;
		this.pendingRefresh = true;
	}

	/**
	 * Keeps the exposure the camera measured (when it has one) and the colour settings.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		SensorState sensorState = this.cameraFragment.getSensorState();
		if (sensorState != null && sensorState.isValid()) {
			outState.putLong(KEY_EXPOSURE_TIME, sensorState.getExposureTime());
			outState.putInt(KEY_SENSITIVITY, sensorState.getSensitivity());
			outState.putLong(KEY_FRAME_DURATION, sensorState.getFrameDuration());
		}
		outState.putInt(KEY_TEMPERATURE, this.colorMatrixController.getTemperature());
		outState.putBoolean(KEY_INVERTED, this.colorMatrixController.isInverted());
	}

	/**
	 * The kept exposure goes back to the camera, which uses it instead of metering again.
	 */
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.colorMatrixController.setTemperature(savedInstanceState.getInt(KEY_TEMPERATURE, this.colorMatrixController.getTemperature()));
		this.colorMatrixController.setInverted(savedInstanceState.getBoolean(KEY_INVERTED, this.colorMatrixController.isInverted()));
		if (savedInstanceState.containsKey(KEY_EXPOSURE_TIME)) {
			this.savedSensorState = new SensorState(savedInstanceState.getLong(KEY_EXPOSURE_TIME),
					savedInstanceState.getInt(KEY_SENSITIVITY), savedInstanceState.getLong(KEY_FRAME_DURATION));
			this.cameraFragment.loadSensorState(this.savedSensorState);
		}
	}

	/**
	 * A new matrix ends a calibration or a picture: the controls come back.
	 */
	@Override
	public void onMatrixChanged () {
		runOnUiThread(this::enableCalibrationControls);
	}

	/**
	 * Starts a calibration: the preview shows the raw negative again, and the camera drops an
	 * exposure loaded from saved state and holds the one it measures now, so the frame that makes
	 * the next matrix is exposed like the pictures after it.
	 */
	public void startCalibration () {
		CalibrationState.getInstance().setActive(true);
		this.colorMatrixController.clearFilter(this.textureSource);
		this.cameraFragment.resetCalibration();
		this.cameraFragment.onCalibrationStarted();
	}

	/**
	 * A tap on the calibration overlay ends it: the current frame becomes the matrix.
	 */
	public void toggleOverlay () {
		this.colorMatrixController.requestRedraw();
	}

	public void takePicture () {
		this.cameraFragment.takePicture();
	}

	/**
	 * Leaves the focus held at a tapped point and focuses automatically again.
	 */
	public void unlockFocus () {
		this.cameraFragment.restartAutoFocus();
	}

	public void resetZoom () {
		this.cameraFragment.resetZoom();
	}

	public FragmentManager getHelpDialogHost () {
		return getSupportFragmentManager();
	}

	/**
	 * This re-delivers the texture view's current surface only when a refresh was flagged, then
	 * clears the flag so each request fires once. Width and height are read at call time, so they
	 * match the current layout.
	 */
	private void refreshSurface () {
		if (this.pendingRefresh) {
			onSurfaceReady(this.textureView.getSurfaceTexture(),
					this.textureView.getWidth(), this.textureView.getHeight());
			this.pendingRefresh = false;
		}
	}

	private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(
				SurfaceTexture surfaceTexture, int width, int height) {
			onSurfaceReady(surfaceTexture, width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(
				SurfaceTexture surfaceTexture, int width, int height) {
            // A size change only reconfigures the camera transform. The surface itself is not
            // passed to onSurfaceReady again.
            cameraFragment.configureTransform(width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// Returning true lets TextureView release the SurfaceTexture itself after this
			// callback. Nothing in this listener keeps a reference to it.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	};

	/**
	 * This does nothing until textureSource is set. The preview texture must be handed over before
	 * the camera is opened, so the camera has a target to draw into.
	 */
	private void attachTexture () {
		if (textureSource != null) {
			// The camera waits for the answer when the permissions are asked for. A refusal
			// then ends in the camera's "Missing permission" dialog.
			if (this.permissionPending) {
				return;
			}
			if (!this.permissionAnswered && !permissionsHeld()) {
				this.permissionPending = true;
				ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST);
				return;
			}
            SurfaceTexture previewTexture = this.textureSource.getSurfaceTexture();
            cameraFragment.setPreviewTexture(previewTexture);
            cameraFragment.openCamera();
		}
	}

	private boolean permissionsHeld () {
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The answer opens the camera on the surface it has. A paused screen opens it on resume.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST) {
			this.permissionPending = false;
			this.permissionAnswered = true;
			if (isCameraReady()) {
				attachTexture();
			}
		}
	}

	/**
	 * Back first opens the navigation drawer; a back press while it is open leaves the screen.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !this.navigator.isDrawerOpen()) {
			this.navigator.openDrawer();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor == accelerometer) {
				int newOrientation, angle;
				// The gravity axis with the larger magnitude decides portrait or landscape. If
				// that axis reads within ±1 m/s² of zero, the result falls back to ROTATION_0. For
				// example, values[0]=9.5 and values[1]=0.8 give ROTATION_90 with angle 90.
				// values[0]=-9.5 gives ROTATION_270 with angle -90, not 270.
				if (Math.abs(sensorEvent.values[1]) > Math.abs(sensorEvent.values[0])) {
					if (sensorEvent.values[1] > 1) {
						newOrientation = Surface.ROTATION_0;
						angle = 0;
					} else if (sensorEvent.values[1] < -1) {
						newOrientation = Surface.ROTATION_180;
						angle = 180;
					} else {
						newOrientation = Surface.ROTATION_0;
						angle = 0;
					}
				} else {
					if (sensorEvent.values[0] > 1) {
						newOrientation = Surface.ROTATION_90;
						angle = 90;
					} else if (sensorEvent.values[0] < -1) {
						newOrientation = Surface.ROTATION_270;
						angle = -90;
					} else {
						newOrientation = Surface.ROTATION_0;
						angle = 0;
					}
				}
				// Listeners are notified only when the orientation actually changes, not on every
				// sensor event. Either receiver may still be unset, so each one is null-checked.
				if (orientation != newOrientation) {
					orientation = newOrientation;
                    if (cameraFragment != null)
                        cameraFragment.setDeviceOrientation(orientation);
                    if (calibrateUIDelegate != null)
                        calibrateUIDelegate.onRotationChanged(angle);
				}
			}
		}
	};

}
