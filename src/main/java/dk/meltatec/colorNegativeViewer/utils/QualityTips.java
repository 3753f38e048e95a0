/*
 * Shows a dialog built from the quality tip title and message resources. Its OK button has no
 * listener, so tapping it only closes the dialog.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import dk.meltatec.colorNegativeViewer.R;

/**
 * Tips on getting sharper, cleaner pictures of negatives, shown in a dialog.
 */
public class QualityTips {

    public static void showTips(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.help_title_improve_quality)
                .setMessage(R.string.quality_tips_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
