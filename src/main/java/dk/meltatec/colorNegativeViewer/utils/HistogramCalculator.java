package dk.meltatec.colorNegativeViewer.utils;

import android.graphics.Bitmap;

public class HistogramCalculator {

    /**
     * Counts channel values in a centred square whose side is cropping times the shorter bitmap
     * side. Example: 4000x3000 with 0.5 gives a 1500 px square at (1250, 750). cropping must be at
     * most 1 for the square to fit.
     */
    public static Histogram computeHistogram(Bitmap bitmap, double cropping) {

        // Get bitmap size
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate size of square crop
        int smallestAxis = Math.min(width, height);
        int cropSize = (int)(smallestAxis * cropping);
        int cropX = (bitmap.getWidth() - cropSize) / 2;
        int cropY = (bitmap.getHeight() - cropSize) / 2;

        // Set pixel buffer
        int[] pixels = new int[cropSize * cropSize];

        // Create histogram
        Histogram histogram = new Histogram();

        // Retrieve pixels and determine red, green, blue and alpha histograms
        bitmap.getPixels(pixels, 0, cropSize, cropX, cropY, cropSize, cropSize);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];

            // Pixels are packed ARGB ints: alpha in bits 24-31, red 16-23, green 8-15, blue 0-7.
            // Each masked value is 0..255 and is used as the array index.
            histogram.red[(pixel >> 16) & 0xFF]++;
            histogram.green[(pixel >> 8) & 0xFF]++;
            histogram.blue[pixel & 0xFF]++;
            histogram.alpha[(pixel >> 24) & 0xFF]++;
        }

        // Return histogram
        return histogram;
    }
}
