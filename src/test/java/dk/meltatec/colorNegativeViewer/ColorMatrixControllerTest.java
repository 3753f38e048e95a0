/*
 * Checks that ColorMatrixController turns a striped test negative into a positive and that its
 * temperature setting tints the white stripe. The controller hands each new matrix to the
 * MatrixListener, which keeps the latest one in applied. Each test then filters the negative with
 * that matrix through the PhotoTestPictures helpers and samples pixels from chosen stripes.
 * setSourceBitmap is always called before applied is read.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static dk.meltatec.colorNegativeViewer.PhotoTestPictures.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ColorMatrixControllerTest {
    /**
     * Latest matrix passed to applyMatrix; stays null until the controller first calls the
     * listener.
     */
    private ColorMatrix applied;

    private final ColorMatrixController controller = new ColorMatrixController(new MatrixListener() {
        @Override
        public void applyMatrix(ColorMatrix colorMatrix) {
            applied = colorMatrix;
        }

        @Override
        public void requestRedraw() {
        }
    });

    @Test
    public void negativeComesOutPositive() {
        Bitmap negative = negative(100);
        controller.setSourceBitmap(negative);
        // Stripes 0, 2, 3 and 4 are sampled on row 50, and the thresholds leave room for matrix
        // rounding: a red stripe passes with red above 200 and green and blue below 60.
        Bitmap positive = filtered(negative, applied);
        int red = positive.getPixel(stripeX(100, 0), 50);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
        int blue = positive.getPixel(stripeX(100, 2), 50);
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 60 && Color.green(blue) < 60);
        int black = positive.getPixel(stripeX(100, 3), 50);
        assertTrue(Color.red(black) < 30 && Color.green(black) < 30 && Color.blue(black) < 30);
        int white = positive.getPixel(stripeX(100, 4), 50);
        assertTrue(Color.red(white) > 225 && Color.green(white) > 225 && Color.blue(white) > 225);
        // The controller must report itself dirty once it has applied a matrix for a new source.
        assertTrue(controller.isDirty());
    }

    @Test
    public void lowerTemperatureIsWarmer() {
        Bitmap negative = negative(100);
        controller.setSourceBitmap(negative);
        // Stripe 4 comes out white at the neutral setting, so any tint it shows is the
        // temperature's doing.
        int x = stripeX(100, 4);
        // Each setTemperature is followed by updateTemperatureMatrix before applied is read. At
        // 3000, red must exceed blue by more than 50; at 20000, blue must exceed red by more than
        // 20.
        controller.setTemperature(3000);
        controller.updateTemperatureMatrix();
        int warm = filtered(negative, applied).getPixel(x, 50);
        assertTrue(Color.red(warm) > Color.blue(warm) + 50);
        controller.setTemperature(20000);
        controller.updateTemperatureMatrix();
        int cool = filtered(negative, applied).getPixel(x, 50);
        assertTrue(Color.blue(cool) > Color.red(cool) + 20);
    }
}
