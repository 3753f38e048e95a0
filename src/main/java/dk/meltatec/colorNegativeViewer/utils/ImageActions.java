/*
 * Builds a FileProvider content URI for a photo path and launches a chooser with an edit or a send
 * intent, counting each action in AppSettings. Deletion removes the file and scans its path again.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import dk.meltatec.colorNegativeViewer.MainApplication;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.io.File;

/**
 * What the user can do with a saved photo: edit it in another app, share it, or delete it. Other
 * apps get the photo through the app's FileProvider.
 */
public class ImageActions {

    private static Uri getContentUri(Context context, String path) {
        // The authority must match the provider declared in the manifest. A path outside the
        // provider's configured folders makes getUriForFile throw an IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static void editImage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(getContentUri(context, path), "image/jpeg");
        // The chosen editor gets read and write access to this one URI only, so it can save its
        // changes into the photo.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The chooser asks for an editor every time instead of using a default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.image_actions_edit_title)));
        // The count goes up when the chooser opens, whether or not an edit follows.
        AppSettings.getInstance().incrementPicturesEdited();
    }

    public static void shareImage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, getContentUri(context, path));
        // Receivers of a shared photo only get read access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.image_actions_share_title)));
        AppSettings.getInstance().incrementPicturesShared();
    }

    /**
     * Deletes the photo's file; a scan of the path then takes it out of the media store.
     */
    public static void deleteImage(String path) {
        // A failed delete changes no counter and starts no scan.
        if (new File(path).delete()) {
            AppSettings.getInstance().incrementPicturesDeleted();
            MediaScannerConnection.scanFile(MainApplication.getAppContext(), new String[]{path}, null, null);
        }
    }
}
