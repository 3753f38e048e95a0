/*
 * Builds a chooser wrapping an email intent addressed to the app's feedback address, with the
 * subject and body carried in a mailto URI and an optional file attached as a stream extra.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dk.meltatec.colorNegativeViewer.R;

import java.io.File;

public class EmailIntentFactory {

    public static Intent createEmailIntent(Context context, String title, String body, File file, String chooserTitle) {

        // Get Uri from mail address
        Uri uri = Uri.parse("mailto:" + context.getString(R.string.error_email_feedback_address) + "?subject=" + Uri.encode(title) + "&body=" + Uri.encode(body));

        // Create email intent
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with mailto data targets email apps; the subject and body were
        // URI-encoded, so spaces, "&" and newlines do not break the query.
        emailIntent.setData(uri);

        // Attach file
        if (file != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        // Return intent with chooser
        return Intent.createChooser(emailIntent, chooserTitle);
    }
}
