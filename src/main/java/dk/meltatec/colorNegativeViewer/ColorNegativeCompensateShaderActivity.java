package dk.meltatec.colorNegativeViewer;

import android.graphics.ColorMatrix;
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

import androidx.fragment.app.FragmentActivity;

import com.camera.core.CameraErrorCode;
import com.camera.core.ErrorCallback;
import com.camera.core.ImageSaver;
import com.camera.core.capture.CaptureListener;
import com.camera.preview.CameraFragment;
import com.camera.core.preview.PreviewCallbacks;
import com.camera.core.sensor.SensorState;
import dk.meltatec.colorNegativeViewer.render.ColorFilterListener;

import np.dcc.protect.EntryPoint;

public class ColorNegativeCompensateShaderActivity
extends FragmentActivity
implements PreviewCallbacks.Callback, ErrorCallback, CaptureListener.Callback, ImageSaver, MatrixListener, MatrixUpdateListener {
	private SensorState filterHolder;

	static {
        // A static initializer runs once, when the class is first initialized. That is before any
        // instance exists and before any native method below can be called.
        EntryPoint.stub(20);
	}

	private native void setNativeFlag (boolean flag);

	private NavigationDrawerController navigator = new NavigationDrawerController();

	private boolean active = true;
	private TextureView textureView;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PreviewCallbacks previewCallbacks;
	private final ColorMatrixController touchHandler = new ColorMatrixController(this);
	private ColorFilterListener textureSource;
	private boolean pendingRefresh = false;
	private int state;

	private int orientation = Surface.ROTATION_0;

	private void openNavigation(View view) {
		navigator.openDrawer();
	}

	private boolean ready = false;

	public native boolean isCameraReady ();

	private static final String className =
			ColorNegativeCompensateShaderActivity.class.getSimpleName();

	public static native void initNative (String path);

	private native void nativeSetup ();
	private native void nativeTeardown ();
	private native boolean nativeIsReady ();
	private native void nativeUpdate ();
	private CalibrateUIDelegate renderer;

	private CameraFragment glRenderer;

	private void resumeRenderer () {
		this.renderer.setCalibrationEnabled(true, true);
	}

	private native void nativeResume ();
	private native void nativeRelease ();
	native void releaseNative ();

	@Override
	public native void applyMatrix (ColorMatrix matrix);

	@Override
	public native void requestRedraw ();

	@Override
	public native void onFocusUnlocked ();
	@Override
	public native void onFocusLocked ();

	public native void onCaptureComplete ();

	@Override
	public native void onCaptureStart ();

	@Override
	public native void onImageSaved (byte[] bytes);

	@Override
	public native void onFilesSaved (String[] strings);

	@Override
	public native void onCameraError (CameraErrorCode cameraErrorCode, String s);

	protected native void onSurfaceReady (SurfaceTexture surface, int width, int height);

	public native void onNativeReady ();

	public native void onPreviewStarted ();
	public native void onPreviewStopped ();

	// Called when the activity is first created.
	@Override
	protected native void onCreate (Bundle savedInstanceState);

	@Override
	protected native void onResume ();

	@Override
	protected native void onPause ();

	@Override
	public native void onSaveInstanceState (Bundle outState);

	@Override
	public native void onRestoreInstanceState (Bundle savedInstanceState);

	@Override
	public native void onMatrixChanged ();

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
            glRenderer.configureTransform(width, height);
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
            SurfaceTexture previewTexture = this.textureSource.getSurfaceTexture();
            glRenderer.setPreviewTexture2(previewTexture);
            glRenderer.openCamera2();
		}
	}

	@Override
	public native boolean onKeyDown (int keyCode, KeyEvent event);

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
                    if (glRenderer != null)
                        glRenderer.setDeviceOrientation(orientation);
                    if (renderer != null)
                        renderer.onRotationChanged(angle);
				}
			}
		}
	};

}
