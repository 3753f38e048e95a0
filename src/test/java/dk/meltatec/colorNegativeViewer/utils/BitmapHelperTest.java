/*
 * Checks two BitmapHelper computations on synthetic bitmaps. The first is the scale factor that
 * fits a 4000 by 3000 photo into a target size. The second is a perspective crop that maps a
 * four-corner quad onto an output bitmap of a given width and height.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import dk.meltatec.colorNegativeViewer.cropping.CropQuad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    @Test
    public void scaleFactorFitsThePhotoIntoTheTarget() {
        Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ALPHA_8);
        // The expected values are the larger of the two ratios. For 1000 by 1000 that is
        // max(4000/1000, 3000/1000) = 4, and for 1000 by 500 it is max(4, 6) = 6. A zero target
        // width is expected to give 0 rather than an infinite ratio.
        assertEquals(4.0, BitmapHelper.getScaleFactor(1000, 1000, photo), 1e-9);
        assertEquals(6.0, BitmapHelper.getScaleFactor(1000, 500, photo), 1e-9);
        assertEquals(0.0, BitmapHelper.getScaleFactor(0, 500, photo), 0);
    }

    @Test
    public void perspectiveCropMapsTheQuadOntoTheOutput() {
        Bitmap src = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Fills four 100-pixel quadrants: red at top left, green at top right, blue at
                // bottom left and white at bottom right.
                src.setPixel(x, y, x < 100 ? (y < 100 ? Color.RED : Color.BLUE) : (y < 100 ? Color.GREEN : Color.WHITE));
            }
        }
        // A trapezoid, narrower at the top, around the centre.
        CropQuad quad = new CropQuad(new PointF(70, 50), new PointF(130, 50), new PointF(50, 150), new PointF(150, 150));
        Bitmap out = BitmapHelper.perspectiveCrop(src, 60, 120, quad, null, null);
        assertEquals(60, out.getWidth());
        assertEquals(120, out.getHeight());
        // The quad straddles the centre (100,100), so each corner of the 60 by 120 output should
        // sample the quadrant on its own side.
        assertEquals(Color.RED, out.getPixel(5, 5));
        assertEquals(Color.GREEN, out.getPixel(55, 5));
        assertEquals(Color.BLUE, out.getPixel(5, 115));
        assertEquals(Color.WHITE, out.getPixel(55, 115));
    }
}
