/*
 * Loads a font file from the app's assets and sets it on the TextView with the given id in the
 * activity; a new Typeface is created on each call.
 */
package dk.meltatec.colorNegativeViewer.intro;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelper {

    public static void applyFont(Activity activity, int viewResId, String fontFileName) {

        TextView textView = activity.findViewById(viewResId);
        Typeface font = Typeface.createFromAsset(activity.getAssets(), fontFileName);
        textView.setTypeface(font);
    }
}
