/*
 * Reads the pixel width from the display metrics of the given context's resources.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;

public class ScreenHelper {

    /**
     * The width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
