/*
 * Builds a chooser for composing an email: recipient, subject and body go into a mailto URI, and
 * an optional file is attached as a stream extra.
 */
package dk.meltatec.email;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class EmailIntents {

    public static Intent createEmailChooser(String recipient, String subject, String text, File toShare, String title) {
        // Subject and body are URI-encoded; the recipient is inserted as given.
        Uri uri = Uri.parse("mailto:" + recipient + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(text));
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(uri);

        if (toShare != null)
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toShare));

        return Intent.createChooser(email, title);
    }

    public static Intent createEmailChooser(String recipient, String subject, String text, String title) {
        return createEmailChooser(recipient, subject, text, null, title);
    }
}
