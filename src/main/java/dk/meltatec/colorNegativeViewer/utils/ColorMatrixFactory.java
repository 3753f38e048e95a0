/*
 * Builds Android ColorMatrix values for the negative conversion. levelsRow turns one channel's
 * histogram into a scale and an offset. blackBody and createTemperatureMatrix turn a temperature
 * into gains for each channel, and the fixed base and invert matrices flip the picture to a
 * positive and drop its colour. Every matrix uses the 4x5 row-major layout: each row gives one
 * output channel as weights of R, G, B and A plus an offset in the 0..255 range.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.graphics.ColorMatrix;

/**
 * The matrices that ColorMatrixController chains. A colour passes through the source matrix, the
 * temperature matrix, the base matrix and, in black-and-white mode, the invert matrix:
 * <ul>
 * <li>source: stretches each channel of the negative from its own levels (histogram) to 0..255,
 * which removes the cast of the film base (the orange mask of a colour negative);</li>
 * <li>temperature: the white balance, as gains on the positive, relative to the neutral 10000 K;</li>
 * <li>base: turns the negative into a positive;</li>
 * <li>invert: switches the positive to black and white.</li>
 * </ul>
 */
public class ColorMatrixFactory {

    /** Kelvin at which the temperature matrix changes nothing. */
    private static final int NEUTRAL_TEMPERATURE = 10000;

    /** Share of the pixels at each end of a channel left out of its levels (dust, glare). */
    private static final double LEVEL_CLIP = 0.005;

    /**
     * Per channel, the level below which and the level above which LEVEL_CLIP of the pixels lie
     * are mapped to 0 and 255. For example, a red channel from 60 to 240 gets the scale 255/180
     * and the offset -60*255/180.
     */
    public static ColorMatrix createSourceMatrix(Histogram histogram) {
        float[] red = levelsRow(histogram.red, 0);
        float[] green = levelsRow(histogram.green, 1);
        float[] blue = levelsRow(histogram.blue, 2);
        // Each output channel depends only on its own input channel, and alpha passes through
        // unchanged.
        return new ColorMatrix(new float[] {
                red[0], red[1], red[2], red[3], red[4],
                green[0], green[1], green[2], green[3], green[4],
                blue[0], blue[1], blue[2], blue[3], blue[4],
                0, 0, 0, 1, 0});
    }

    /**
     * Returns one 5-value matrix row, with the scale at the channel's own column and the offset at
     * column 4; counts must have 256 entries.
     */
    private static float[] levelsRow(int[] counts, int channel) {
        long total = 0;
        for (int count : counts) {
            total += count;
        }
        // The cast truncates: 1,000,000 pixels give a clip of 5000, and any total under 200 gives
        // 0.
        long clip = (long) (total * LEVEL_CLIP);
        int low = 0;
        long seen = counts[0];
        // low stops at the first level where the running count goes past clip, so at most clip
        // pixels lie below it.
        while (low < 255 && seen <= clip) {
            low++;
            seen += counts[low];
        }
        int high = 255;
        seen = counts[255];
        // The same walk, run down from 255, finds high.
        while (high > 0 && seen <= clip) {
            high--;
            seen += counts[high];
        }
        // A flat channel (or none counted) keeps a width of one level, so nothing divides by zero.
        float width = Math.max(high - low, 1);
        float[] row = new float[5];
        row[channel] = 255f / width;
        // Example: with low 60 and high 240, 60 * 255/180 - 85 = 0 and 240 * 255/180 - 85 = 255;
        // levels outside that range map below 0 or above 255.
        row[4] = -low * 255f / width;
        return row;
    }

    /**
     * Gains on the positive from the colour of a black body at the given temperature, relative to
     * the one at 10000 K: lower temperatures make the picture warmer (redder), higher ones cooler
     * (bluer). The matrix acts before the base matrix, on the negative, so a gain g on the
     * positive is written as x' = g * x + 255 * (1 - g).
     */
    public static ColorMatrix createTemperatureMatrix(int kelvin) {
        float[] light = blackBody(kelvin);
        float[] neutral = blackBody(NEUTRAL_TEMPERATURE);
        float[] m = new float[20];
        for (int c = 0; c < 3; c++) {
            // Example: a gain of 1.2 gives x' = 1.2x - 51, and the base matrix then gives 255 - x'
            // = 1.2 * (255 - x), the positive times 1.2. At 10000 K every gain is 1, so the matrix
            // is the identity.
            float gain = light[c] / neutral[c];
            m[c * 5 + c] = gain;
            m[c * 5 + 4] = 255f * (1 - gain);
        }
        // Alpha keeps its value; the other alpha entries stay 0.
        m[18] = 1;
        return new ColorMatrix(m);
    }

    /** Red, green and blue (0..255) of a black body, after Tanner Helland's fit. */
    private static float[] blackBody(int kelvin) {
        // kelvin must be positive: the branch up to 66 takes log(t), which is not defined at 0 or
        // below.
        double t = kelvin / 100.0;
        double red;
        double green;
        double blue;
        // Up to 6600 K red is full and green grows with t; above that, both fall as powers of t -
        // 60.
        if (t <= 66) {
            red = 255;
            green = 99.4708025861 * Math.log(t) - 161.1195681661;
        } else {
            red = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            green = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        }
        // Blue is full from 6600 K, zero up to 1900 K, and follows a log curve in between.
        if (t >= 66) {
            blue = 255;
        } else if (t <= 19) {
            blue = 0;
        } else {
            blue = 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        }
        // Clamping keeps each fit within 0..255. The neutral values at 10000 K are all positive,
        // so createTemperatureMatrix never divides by zero.
        return new float[] {clamp(red), clamp(green), clamp(blue)};
    }

    private static float clamp(double value) {
        return (float) Math.max(0, Math.min(255, value));
    }

    /** Negative to positive: every colour channel becomes 255 minus itself. */
    public static ColorMatrix createBaseMatrix() {
        // Example: a negative value of 200 becomes 55; alpha is kept.
        return new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
    }

    /** Black and white: every channel becomes the luminance of the colour. */
    public static ColorMatrix createInvertMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // setSaturation(0) makes the three colour rows the same weighted sum of R, G and B.
        matrix.setSaturation(0);
        return matrix;
    }
}
