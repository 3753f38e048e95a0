/*
 * Drives the calibration controls over either the camera preview or the photo correction screen,
 * and picks which buttons and hints to wire from the activity's concrete type. White balance
 * slider moves and the black-and-white toggle go to the shared ColorMatrixController, which
 * rebuilds and applies the color matrix. The enabled flag, kept by setCalibrationEnabled, gates
 * the action buttons, so taking a picture or starting calibration locks them until a later call
 * re-enables them. Focus, zoom and brightness callbacks post their view changes to the UI thread
 * through runOnUiThread.
 */
package dk.meltatec.colorNegativeViewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.camera.preview.FocusStateListener;
import com.camera.preview.ValueListener;

import dk.meltatec.colorNegativeViewer.intro.FontHelper;
import dk.meltatec.colorNegativeViewer.utils.BubbleHintView;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;
import dk.meltatec.colorNegativeViewer.utils.EmptySeekBarListener;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;
import dk.meltatec.colorNegativeViewer.utils.settings.CalibrationState;

class CalibrateUIDelegate implements FocusStateListener, ValueListener {

    private static final String TAG = "CalibrateUIDelegate";
    private final ColorMatrixController colorMatrixController;
    private BubbleHintView qualityHint;
    private BubbleHintView tooDarkHint;
    private BubbleHintView zoomHint;
    private BubbleHintView focusLockedHint;
    private ImageButton whiteBalanceButton;
    private ImageButton resetButton;
    private ImageButton cancelButton;
    private ImageButton acceptButton;
    private ImageView takePictureButton;
    private ImageView bwToggleButton;

    private final FragmentActivity activity;
    private ViewGroup seekBarContainer;
    /**
     * Mirrors whether the slider container is shown; toggleWhiteBalance flips it and disabling the
     * controls forces it false.
     */
    private boolean whiteBalanceVisible;

    /**
     * Starts true, so a first setCalibrationEnabled(false, …) changes the button states, while a
     * first call with true leaves the buttons as inflated.
     */
    private boolean enabled = true;
    /**
     * Flipped on every overlay toggle and every calibration start.
     */
    private boolean toggled = false;
    private View helpContainer;
    private AppSettings appSettings;
    private Drawable overlayDrawable;
    private ViewGroup overlayContainer;
    /**
     * Guards the overlay so the corner-mark background is set or cleared only when its state
     * actually changes.
     */
    private boolean overlayBackgroundSet;


    CalibrateUIDelegate(FragmentActivity activity, ColorMatrixController colorMatrixController) {
        this.activity = activity;
        this.colorMatrixController = colorMatrixController;
        this.appSettings = AppSettings.getInstance();

        // Runs for both screen types, since the white balance and black-and-white views are looked
        // up on either activity.
        setupViews();
        setupBwToggle();

        if (activity instanceof ColorNegativeCompensateShaderActivity) {
            FontHelper.applyFont(activity, R.id.help_calibrate_text, "fonts/RobotoSlab-Bold.ttf");

            final ColorNegativeCompensateShaderActivity cameraActivity = (ColorNegativeCompensateShaderActivity) activity;

            // All camera views must be found before setCalibrationEnabled below, which
            // dereferences the reset button, take-picture button, quality hint and help container.
            setupResetButton(cameraActivity);
            setupTakePicture(cameraActivity);
            setupQualityHint(cameraActivity);
            setupTooDarkHint(cameraActivity);
            setupHelpContainer(cameraActivity);
            setupFocusLockedHint(cameraActivity);
            setupZoomHint(cameraActivity);

            // Controls start enabled only if the controller has already applied a matrix.
            // Otherwise they start disabled, and the help container is made visible because
            // showHelpIfFirst is true.
            setCalibrationEnabled(colorMatrixController.isDirty(), true);

            overlayContainer = activity.findViewById(R.id.calibration_overlay);
            overlayDrawable = new CornerMarkDrawable();
            // The corner marks are shown from the start and are removed once the user taps the
            // help container.
            showOverlayBackground();


        } else if (activity instanceof PhotoCorrectionActivity) {
            final PhotoCorrectionActivity correctionActivity = (PhotoCorrectionActivity) activity;
            setupAcceptButton(correctionActivity);
            setupCancelButton(correctionActivity);

            // The help flag is false here, and setCalibrationEnabled only touches the help
            // container on the camera screen anyway.
            setCalibrationEnabled(colorMatrixController.isDirty(), false);
        }
    }



    private void onWhiteBalanceButtonClick(View view) {
        toggleWhiteBalance();
    }


    /**
     * Tapping the hint opens an explanatory error dialog. Closing it runs onCalibrationCleared
     * instead of merely hiding the view.
     */
    private void setupTooDarkHint(final ColorNegativeCompensateShaderActivity activity) {
        tooDarkHint = activity.findViewById(R.id.too_dark_hint_container);
        tooDarkHint.setText(R.string.bubble_hint_focus_too_dark);
        tooDarkHint.setOnClickListener(view -> {
            CalibrateUIDelegate.onTooDarkHintClick(activity, view);
        });

        tooDarkHint.setCloseClickListener(view -> {
            onCalibrationCleared(view);
        });
    }

    /**
     * The isEnabled check keeps resets from starting while the controls are locked, for example
     * during a capture.
     */
    private void onResetClick(ColorNegativeCompensateShaderActivity activity, View view) {
        if (resetButton.isEnabled()) {
            startCalibration(activity, true);
        }
    }

    private void onAcceptClick(PhotoCorrectionActivity activity, View view) {
        if (acceptButton.isEnabled()) {
            activity.openPhotoView();
        }
    }

    private void setupCancelButton(final PhotoCorrectionActivity correctionActivity) {
        cancelButton = correctionActivity.findViewById(R.id.cancel_calibration_button);
        cancelButton.setOnClickListener(view -> {
            onCancelClick(correctionActivity, view);
        });
    }

    /**
     * Keeps the button icon, the container visibility and the whiteBalanceVisible flag in step
     * with each other.
     */
    private void setWhiteBalanceVisible(boolean visible) {
        whiteBalanceButton.setImageResource(visible ?
            R.drawable.ic_white_balance_selected :
            R.drawable.ic_white_balance
        );

        if (visible) {
            seekBarContainer.setVisibility(View.VISIBLE);
            whiteBalanceVisible = true;

        } else {
            seekBarContainer.setVisibility(View.GONE);
            whiteBalanceVisible = false;
        }
    }

    private void showZoomHint(float scale) {
        zoomHint.setText(activity.getString(R.string.bubble_hint_zoom_level, scale));
        zoomHint.setVisibility(View.VISIBLE);
    }


    private void onBwToggleClick(View view) {
        toggleBlackAndWhite();
    }

    /**
     * The close control and a tap on the hint both reset the zoom through the activity.
     */
    private void setupZoomHint(final ColorNegativeCompensateShaderActivity activity) {
        zoomHint = activity.findViewById(R.id.zoom_scale_hint_container);
        final View.OnClickListener onClickListener = view -> {
            onZoomHintClick(activity, view);
        };
        zoomHint.setCloseClickListener(onClickListener);
        zoomHint.setOnClickListener(onClickListener);
    }

    private void onTakePictureClick(ColorNegativeCompensateShaderActivity activity, View view) {
        takePicture(activity);
    }

    private void setupAcceptButton(final PhotoCorrectionActivity correctionActivity) {
        acceptButton = correctionActivity.findViewById(R.id.accept_calibration_button);
        acceptButton.setOnClickListener(view -> {
            onAcceptClick(correctionActivity, view);
        });
    }


    private void onCancelClick(PhotoCorrectionActivity activity, View view) {
        if (cancelButton.isEnabled()) {
            activity.dismiss();
        }
    }

    /**
     * Maps slider positions 0 to 1000 linearly onto 1700 to 27000 K. For example, progress 500
     * gives 0.5 × 25300 + 1700 = 14350.
     */
    private int sliderToKelvin(int progress) {
        double position = progress / 1000.0;
        return (int) (position * 25300) + 1700;
    }

    /**
     * Shrinks the help container with a circular reveal, running from its full width down to a
     * small circle over the reset button, and marks it INVISIBLE once the animation ends.
     */
    private void hideHelpContainer() {
        int[] location = new int[2];
        resetButton.getLocationInWindow(location);

        int centerX = location[0] + (resetButton.getWidth()/2);
        int centerY = (int) (helpContainer.getHeight() - resetButton.getY() - (resetButton.getHeight()/2));
        float initialRadius = helpContainer.getWidth();
        // Half the diagonal of half the button. A 96 × 96 button gives hypot(48, 48) / 2 ≈ 33.9
        // px.
        double finalRadius = Math.hypot(resetButton.getWidth()/2, resetButton.getHeight()/2) / 2;

        Animator anim = ViewAnimationUtils.createCircularReveal(helpContainer, centerX, centerY, initialRadius, (float) finalRadius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                helpContainer.setVisibility(View.INVISIBLE);
            }
        });
        // Make sure animation can be performed
        if (helpContainer.isAttachedToWindow()) {
            // When the view is detached, nothing starts, so the end listener never runs and the
            // container keeps its current visibility.
            anim.start();
        }
    }

    /**
     * Tapping the quality hint opens help. Closing it turns on high quality.
     */
    private void setupQualityHint(final ColorNegativeCompensateShaderActivity cameraActivity) {

        qualityHint = cameraActivity.findViewById(R.id.quality_hint_container);
        qualityHint.setText(R.string.bubble_hint_improve_image_quality);
        qualityHint.setOnClickListener(view -> {
            onQualityHintClick(cameraActivity, view);
        });

        qualityHint.setCloseClickListener(view -> {
            onQualityHintClosed(view);
        });
    }

    /**
     * Both the close control and a tap unlock focus; the hint itself is hidden later by
     * onFocusUnlocked.
     */
    private void setupFocusLockedHint(final ColorNegativeCompensateShaderActivity cameraActivity) {
        focusLockedHint = cameraActivity.findViewById(R.id.focus_locked_hint);
        focusLockedHint.setText(R.string.bubble_hint_focus_locked);

        final View.OnClickListener onClickListener = view -> {
            onFocusLockedHintClick(cameraActivity, view);
        };

        focusLockedHint.setCloseClickListener(onClickListener);
        focusLockedHint.setOnClickListener(onClickListener);
    }

    private void onQualityHintClick(ColorNegativeCompensateShaderActivity cameraActivity, View view) {
        openHelp(cameraActivity);
    }

    private void onQualityHintClosed(View view) {
        applyQuality();
    }

    /**
     * Inverse of sliderToKelvin, and both directions truncate. The default 10000 K gives (8300 /
     * 25300) × 1000 → 328, and 328 maps back to 9998 K.
     */
    private int kelvinToSlider(int kelvin) {
        return (int) (((kelvin - 1700) / 25300.0) * 1000);
    }

    /**
     * Reverses hideHelpContainer's reveal, growing from the small circle over the reset button to
     * the container width. Visibility is set before start so the reveal is drawn.
     */
    private void showHelpContainer() {
        int[] location = new int[2];
        resetButton.getLocationInWindow(location);

        int centerX = location[0] + (resetButton.getWidth()/2);
        int centerY = (int) (helpContainer.getHeight() - resetButton.getY() - (resetButton.getHeight()/2));
        double finalRadius = Math.hypot(resetButton.getWidth()/2, resetButton.getHeight()/2) / 2;
        Animator anim = ViewAnimationUtils.createCircularReveal(helpContainer, centerX, centerY, (float) finalRadius, helpContainer.getWidth());
        helpContainer.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Closing the too-dark hint deactivates it and hides it again.
     */
    private void onCalibrationCleared(View view) {
        CalibrationState.getInstance().setActive(false);
        onIsoChanged(0);
    }

    private void setupHelpContainer(final ColorNegativeCompensateShaderActivity cameraActivity) {
        helpContainer = cameraActivity.findViewById(R.id.help_calibrate_container);
        helpContainer.setOnClickListener(view -> {
            onHelpContainerClick(cameraActivity, view);
        });
    }

    private void onHelpContainerClick(ColorNegativeCompensateShaderActivity cameraActivity, View view) {
        toggleOverlay(cameraActivity);
    }

    /**
     * Re-runs setCalibrationEnabled with the current flag so the quality hint is recomputed from
     * the setting. While the controls are disabled, this call instead shows the help container and
     * hides the quality hint.
     */
    private void applyQuality() {
        appSettings.setHighQuality(true);
        setCalibrationEnabled(enabled, true);
    }

    private static void onFocusLockedHintClick(ColorNegativeCompensateShaderActivity activity, View view) {
        activity.unlockFocus();
    }

    /**
     * Hides at or below 150, and only when the hint is VISIBLE. For example, a value of 150 hides
     * a shown hint, while 151 leaves it as it is.
     */
    private boolean shouldHideTooDarkHint(int bright) {
        if (bright <= 150 && tooDarkHint.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void setupBwToggle() {
        bwToggleButton = activity.findViewById(R.id.bw_toggle_button);
        bwToggleButton.setOnClickListener(view -> {
            onBwToggleClick(view);
        });
    }

    /**
     * Records that help was opened from the preview before showing the dialog through the
     * activity's help host.
     */
    private void openHelp(ColorNegativeCompensateShaderActivity activity) {
            Bundle params = new Bundle();
            params.putString("HELP_OPENED_FROM", "preview");
            AnalyticsTracker.getInstance().logEventWithParams("HELP_OPENED", params);
            DialogHelper.showHelpDialog(activity.getHelpDialogHost());
    }

    private static void onZoomHintClick(ColorNegativeCompensateShaderActivity activity, View view) {
        activity.resetZoom();
    }

    /**
     * Shows above 150, only during active calibration and only when the hint is GONE. For example,
     * 200 during calibration shows it, while an INVISIBLE hint is never shown here.
     */
    private boolean shouldShowTooDarkHint(int bright) {
        if (bright > 150
            && CalibrationState.getInstance().isActive()
            && tooDarkHint.getVisibility() == View.GONE) {
            return true;
        }
        return false;
    }

    /**
     * Flips inversion on the controller and reapplies the matrix. Before a source bitmap is set,
     * refresh applies nothing, so only the flag and the icon change.
     */
    private void toggleBlackAndWhite() {
        if (bwToggleButton.isEnabled()) {

            final int icon;
            colorMatrixController.setInverted(!colorMatrixController.isInverted());
            if (colorMatrixController.isInverted()) {
                icon = R.drawable.ic_color;
            } else {
                icon = R.drawable.ic_black_and_white;
            }
            colorMatrixController.refresh();
            bwToggleButton.setImageResource(icon);
        }
    }

    private static void onTooDarkHintClick(ColorNegativeCompensateShaderActivity activity, View view) {
        DialogHelper.showErrorDialog(
                activity,
                R.string.bubble_hint_focus_too_dark,
                R.string.bubble_hint_focus_too_dark_description
        );
    }

    private void setupTakePicture(final ColorNegativeCompensateShaderActivity cameraActivity) {
        takePictureButton = cameraActivity.findViewById(R.id.btn_take_picture);
        takePictureButton.setOnClickListener(view -> {
            onTakePictureClick(cameraActivity, view);
        });
    }

    private void setupViews() {
        setupWhiteBalanceButton();
        setupWhiteBalanceSeekBar();
    }


    /**
     * Locks the controls, which also closes the white balance slider, before asking the activity
     * to capture. While a previous photo is still saving, it only shows a toast and changes
     * nothing.
     */
    private void takePicture(ColorNegativeCompensateShaderActivity cameraActivity) {
        if (takePictureButton.isEnabled()) {
            if (!ImageSaver.getInstance().isSaving()) {
                setCalibrationEnabled(false, false);
                cameraActivity.takePicture();
            } else {
                Toast.makeText(cameraActivity, R.string.wait_for_photo_to_be_saved_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tints the bar and thumb white. The max of 1000 matches the divisor in sliderToKelvin and
     * kelvinToSlider.
     */
    private void setupWhiteBalanceSeekBar() {
        final SeekBar temperatureSeekBar = activity.findViewById(R.id.white_balance_seek_bar);
        temperatureSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        temperatureSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        int maxValue = 1000;
        temperatureSeekBar.setMax(maxValue);
        // Progress is set before the listener is attached, so placing the thumb at the
        // controller's temperature does not trigger a matrix rebuild.
        temperatureSeekBar.setProgress(kelvinToSlider(colorMatrixController.getTemperature()));

        temperatureSeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int kelvin = sliderToKelvin(progress);
                colorMatrixController.setTemperature(kelvin);
                colorMatrixController.updateTemperatureMatrix();
            }
        });
    }

    /**
     * Removes the corner marks before the activity switches its overlay.
     */
    private void toggleOverlay(ColorNegativeCompensateShaderActivity activity) {
        hideOverlayBackground();
        toggled = !toggled;
        activity.toggleOverlay();
    }

    private void setupWhiteBalanceButton() {
        seekBarContainer = activity.findViewById(R.id.seek_bar_container);
        whiteBalanceButton = activity.findViewById(R.id.white_balance_button);

        whiteBalanceButton
            .setOnClickListener(view -> {
                onWhiteBalanceButtonClick(view);
            });
    }

    private void setupResetButton(final ColorNegativeCompensateShaderActivity activity) {
        resetButton = activity.findViewById(R.id.reset_calibration_button);

        resetButton.setOnClickListener(view -> {
            onResetClick(activity, view);
        });
    }

    private void toggleWhiteBalance() {
        if (whiteBalanceButton.isEnabled()) {
            setWhiteBalanceVisible(!whiteBalanceVisible);
        }
    }

    /**
     * Idempotent, as is hideOverlayBackground, so repeated calls do not reassign the drawable.
     */
    private void showOverlayBackground() {
        if (!overlayBackgroundSet) {
            overlayBackgroundSet = true;
            overlayContainer.setBackground(overlayDrawable);
        }
    }

    private void hideOverlayBackground() {
        if (overlayBackgroundSet) {
            overlayContainer.setBackground(null);
            overlayBackgroundSet = false;
        }
    }

    /**
     * Zero saturation turns the take-picture button gray while the controls are disabled.
     */
    private ColorMatrixColorFilter createDesaturateFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        return new ColorMatrixColorFilter(cm);
    }


    private void hideZoomHint() {
        zoomHint.setVisibility(View.GONE);
    }

    private void hideTooDarkHint() {
        tooDarkHint.setVisibility(View.GONE);
    }

    private void showTooDarkHint() {
        tooDarkHint.setVisibility(View.VISIBLE);
    }

    private void hideFocusLockedHint() {
        focusLockedHint.setVisibility(View.GONE);
    }

    private void showFocusLockedHint() {
        focusLockedHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFocusLocked() {
        activity.runOnUiThread(
            () -> {
                showFocusLockedHint();
            }
        );
    }

    /**
     * Compares the float exactly. A scale of 1.0f hides the hint, while any other value, such as
     * 1.5f, shows it with that scale.
     */
    @Override
    public void onZoomChanged(float zoomScale) {
        Log.d(TAG, "Zoom updated: " + zoomScale);
        if (zoomScale != 1.0f) {
            activity.runOnUiThread(
                () -> {
                    showZoomHint(zoomScale);
                }
            );
        } else {
            activity.runOnUiThread(
                () -> {
                    hideZoomHint();
                }
            );
        }

    }

    /**
     * When neither condition holds, the hint is left as it is; onCalibrationCleared passes 0 to
     * force the hide branch.
     */
    @Override
    public void onIsoChanged(int bright) {
        Log.d(TAG, String.format("ISO updated [%d]", bright));

        if (shouldShowTooDarkHint(bright)) {
            activity.runOnUiThread(
                () -> {
                    showTooDarkHint();
                }
            );
        } else if (shouldHideTooDarkHint(bright)) {
            activity.runOnUiThread(
                () -> {
                    hideTooDarkHint();
                }
            );
        }
    }

    /**
     * Resets the temperature to the controller's 10000 K default. Only the field is stored here;
     * the matrix uses it on the controller's next rebuild. The controls are then locked with the
     * help container shown, and the corner marks are restored.
     */
    void startCalibration(ColorNegativeCompensateShaderActivity cameraActivity, boolean showHelpOverlay) {
        if (showHelpOverlay) {
            showHelpContainer();
        }
        colorMatrixController.setTemperature(10000);
        cameraActivity.startCalibration();
        setCalibrationEnabled(false, true);
        toggled = !toggled;
        showOverlayBackground();
    }

    /**
     * The visibility part runs on every call, but only on the camera screen. The button part runs
     * only when the flag changes, so repeated calls with the same value do no button work.
     */
    public void setCalibrationEnabled(boolean enabled, boolean showHelpIfFirst) {
        if (activity instanceof ColorNegativeCompensateShaderActivity) {
            if (enabled) {
                hideHelpContainer();
                // The quality hint is shown only while high quality is off. Hiding the help
                // container here also covers the enable that follows a finished calibration.
                qualityHint.setVisibility(!appSettings.isHighQuality() ? View.VISIBLE : View.GONE);
            } else if (showHelpIfFirst) {
                helpContainer.setVisibility(View.VISIBLE);
                qualityHint.setVisibility(View.GONE);
            }
        }

        if (this.enabled != enabled) {
            if (activity instanceof ColorNegativeCompensateShaderActivity) {
                resetButton.setEnabled(enabled);
                takePictureButton.setEnabled(enabled);

                if (enabled) {
                    takePictureButton.setColorFilter(null);
                } else {
                    takePictureButton.setColorFilter(createDesaturateFilter());
                }

            } else if (activity instanceof PhotoCorrectionActivity) {
                cancelButton.setEnabled(enabled);
                acceptButton.setEnabled(enabled);
            }
            whiteBalanceButton.setEnabled(enabled);
            bwToggleButton.setEnabled(enabled);

            // Disabling also closes the slider, so it cannot stay open while its button is locked.
            if (!enabled) {
                setWhiteBalanceVisible(false);
            }

            this.enabled = enabled;
        }
    }

    @Override
    public void onFocusUnlocked() {
        // Posts a hide only when the hint is currently visible, avoiding redundant UI work on each
        // unlock.
        if (focusLockedHint.getVisibility() == View.VISIBLE) {
            activity.runOnUiThread(
                () -> {
                    hideFocusLockedHint();
                }
            );
        }
    }

    /**
     * Animates each button to the absolute rotation over 500 ms. resetButton is assigned only on
     * the camera screen, so it stays null on the correction screen.
     */
    public void onRotationChanged(int rotation) {
        if (whiteBalanceButton != null) {
            whiteBalanceButton.animate().rotation(rotation).setDuration(500).start();
        }

        if (resetButton != null) {
            resetButton.animate().rotation(rotation).setDuration(500).start();
        }

        if (bwToggleButton != null) {
            bwToggleButton.animate().rotation(rotation).setDuration(500).start();
        }
    }
}
