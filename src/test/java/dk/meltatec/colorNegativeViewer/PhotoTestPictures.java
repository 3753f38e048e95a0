/*
 * Test pictures and a polling wait shared by the photo tests. negative paints vertical stripes
 * whose positive colours cycle through STRIPES on an orange film base, and stripeX finds the
 * centre of a chosen stripe. filtered renders a bitmap through a ColorMatrix on a Canvas, and
 * waitFor repeatedly idles the main looper until a condition holds.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures and waits shared by the photo tests. */
final class PhotoTestPictures {
    /** Positive colours of the stripes: red, green, blue, black, white. */
    static final int[] STRIPES = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};
    /**
     * Stripe width in pixels, so the colour pattern repeats every 5 × 5 = 25 px.
     */
    static final int STRIPE = 5;

    /** A colour negative of 5 px stripes, on an orange film base (240, 150, 90). */
    static Bitmap negative(int size) {
        int[] base = {240, 150, 90};
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            // The column picks its positive colour by stripe number: x=12 gives 12/5=2, which is
            // BLUE.
            int positive = STRIPES[(x / STRIPE) % STRIPES.length];
            int[] p = {Color.red(positive), Color.green(positive), Color.blue(positive)};
            int[] n = new int[3];
            for (int c = 0; c < 3; c++) {
                // A zero positive channel keeps the full base value, while 255 leaves about a
                // fifth of it, truncated to an int; black stripes are therefore the pure film
                // base.
                n[c] = (int) (base[c] * (1 - 0.8 * p[c] / 255.0));
            }
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, Color.rgb(n[0], n[1], n[2]));
            }
        }
        return bitmap;
    }

    /** The x of a stripe of the given colour near the middle of the picture. */
    static int stripeX(int size, int stripeIndex) {
        int period = STRIPE * STRIPES.length;
        // Snaps half the size down to a whole period and then moves to the middle of the wanted
        // stripe: size 100 and index 2 give (50/25)*25 + 10 + 2 = 62, and 62/5 = 12, 12 % 5 = 2,
        // which is blue.
        return (size / 2 / period) * period + stripeIndex * STRIPE + STRIPE / 2;
    }

    static Bitmap filtered(Bitmap src, ColorMatrix matrix) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, roughly five seconds, idling the main looper each time so
        // that posted callbacks and broadcasts get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    private PhotoTestPictures() {
    }
}
