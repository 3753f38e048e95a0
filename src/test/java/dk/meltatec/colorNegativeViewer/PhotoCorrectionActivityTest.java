/*
 * Tests PhotoCorrectionActivity on a 200-pixel striped negative put into ImageSaver before each
 * start. The screen's colour matrix is read back from ImageSaver. shown filters the negative with
 * it and samples one stripe, so the tests can see what the white balance and black-and-white
 * controls do. Accepting must open PhotoViewActivity, start PhotoSaverService and finish.
 * Cancelling must finish with nothing started, and a missing bitmap closes the screen at once.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static dk.meltatec.colorNegativeViewer.PhotoTestPictures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoCorrectionActivityTest {
    private final Bitmap negative = negative(200);
    private PhotoCorrectionActivity activity;

    @Before
    public void open() {
        ImageSaver.getInstance().setBitmap(negative);
        activity = Robolectric.setupActivity(PhotoCorrectionActivity.class);
        // Idling runs work posted during start, so the matrix is in place before the first read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void saved() {
        // Clears the saving flag that accepting can leave set, since the ImageSaver instance
        // carries over into the next test.
        ImageSaver.getInstance().setSaving(false);
    }

    private int shown(int stripe) {
        // Samples row 100 in the column that stripeX gives for the stripe, after filtering with
        // ImageSaver's current matrix.
        return filtered(negative, ImageSaver.getInstance().getColorMatrix()).getPixel(stripeX(200, stripe), 100);
    }

    @Test
    public void correctsAndCommits() {
        ColorMatrix viewMatrix = new ColorMatrix();
        ImageView photo = activity.findViewById(R.id.photo_view);
        ((ColorMatrixColorFilter) photo.getColorFilter()).getColorMatrix(viewMatrix);
        // The filter on the photo view must hold the same values ImageSaver keeps, which is what
        // lets shown stand for the picture on screen.
        assertTrue(Arrays.equals(ImageSaver.getInstance().getColorMatrix().getArray(), viewMatrix.getArray()));
        int red = shown(0);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);

        int neutralWhite = shown(4);
        activity.findViewById(R.id.white_balance_button).performClick();
        SeekBar slider = activity.findViewById(R.id.white_balance_seek_bar);
        assertTrue(slider.isShown());
        // Progress 0 is the slider's low end. It must cut the white stripe's blue by more than 50
        // from its neutral value.
        slider.setProgress(0);
        assertTrue(Color.blue(shown(4)) < Color.blue(neutralWhite) - 50);

        activity.findViewById(R.id.bw_toggle_button).performClick();
        int grey = shown(0);
        // In black and white the red stripe turns grey: red and green each within 2 of blue.
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        assertEquals(Color.green(grey), Color.blue(grey), 2);

        activity.findViewById(R.id.accept_calibration_button).performClick();
        assertEquals(PhotoViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PhotoSaverService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutSaving() {
        activity.findViewById(R.id.cancel_calibration_button).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void missingPictureClosesScreen() {
        // With no bitmap available, the screen must finish during its own setup.
        ImageSaver.getInstance().setBitmap(null);
        assertTrue(Robolectric.setupActivity(PhotoCorrectionActivity.class).isFinishing());
    }
}
