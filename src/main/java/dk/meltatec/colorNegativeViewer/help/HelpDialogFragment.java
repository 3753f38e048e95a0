/*
 * Shows a list of help topics in a dialog and opens the matching help for the tapped item. The
 * tapped position is mapped to a string resource id through the same array that fills the list.
 * The quality-tips entry shows tips, and the blurry-images entry logs an event and starts the
 * HelpBlurryImages screen. The context saved in onAttach is used for these launches, and onAttach
 * runs before the dialog is built.
 */
package dk.meltatec.colorNegativeViewer.help;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.QualityTips;

public class HelpDialogFragment extends DialogFragment {
    private Context hostContext;

    /**
     * The index comes from the dialog list, which is filled from the same array, so position and
     * resource id line up.
     */
    private void handleHelpChoice(int choice) {
        TypedArray choices = getResources().obtainTypedArray(R.array.help_dialog_titles);

        // An id of 0 matches neither case, so an unexpected item just closes the dialog.
        int resourceId = choices.getResourceId(choice, 0);

        switch (resourceId) {
            case R.string.help_title_improve_quality:
                QualityTips.showTips(hostContext);
                break;
            case R.string.help_title_blurry_images:
                AnalyticsTracker.getInstance().logEvent("OPENED_BLURRY_IMAGES");
                startActivity(new Intent(hostContext, HelpBlurryImages.class));
                break;
        }

        // TypedArray instances are pooled and must be recycled once read.
        choices.recycle();

        // The dialog is dismissed for every choice, including ones that matched no case.
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.HelpDialogTheme);

        builder
                .setTitle(R.string.help_dialog_title)
                .setItems(R.array.help_dialog_titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleHelpChoice(which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }
}
