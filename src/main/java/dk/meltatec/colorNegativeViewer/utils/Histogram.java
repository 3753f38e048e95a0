/*
 * Holds four arrays of 256 counts, one per channel; slot v counts the pixels whose value in that
 * channel is v.
 */
package dk.meltatec.colorNegativeViewer.utils;

/**
 * Pixel counts per channel value (0..255), filled by HistogramCalculator.
 */
public class Histogram {
    public final int[] red = new int[256];
    public final int[] green = new int[256];
    public final int[] blue = new int[256];
    public final int[] alpha = new int[256];
}
