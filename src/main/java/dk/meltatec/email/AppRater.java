/*
 * Builds a view intent for the store's details page of the running package and starts it from the
 * given context.
 */
package dk.meltatec.email;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store, so that the user can rate it.
 */
public class AppRater {

    /**
     * Opens the store app's page of this package; without a store app the web page of the store
     * opens instead.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market scheme needs a store app to handle it; without one, startActivity throws
            // ActivityNotFoundException and the same details page opens over https instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
