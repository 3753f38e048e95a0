package dk.meltatec.colorNegativeViewer.help;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.appcompat.app.b_2;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.QualityTips;

/**
 * Dialog listing help topics. A choice is dispatched by the string resource behind its list entry,
 * not by its position.
 */
public class HelpDialogFragment extends androidx.fragment.app.c_2 {
    private Context hostContext;

    private void handleHelpChoice(int choice) {
        TypedArray choices = v().obtainTypedArray(R.array.help_dialog_titles);

        // An entry without a resource gives 0, which matches no case. The dialog is still
        // dismissed.
        int resourceId = choices.getResourceId(choice, 0);

        switch (resourceId) {
            case R.string.help_title_improve_quality:
                QualityTips.showTips(hostContext);
                break;
            case R.string.help_title_blurry_images:
                AnalyticsTracker.getInstance().logEvent("OPENED_BLURRY_IMAGES");
                a(new Intent(hostContext, HelpBlurryImages.class));
                break;
        }

        // Recycled only after the id has been read.
        choices.recycle();

        f().dismiss();
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        b_2.a_2 builder = new b_2.a_2(s(), R.style.HelpDialogTheme);

        builder
                .a(R.string.help_dialog_title)
                .d(R.array.help_dialog_titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleHelpChoice(which);
                    }
                })
                .b(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        f().cancel();
                    }
                });

        return builder.b();
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Kept for starting screens and showing tips from list clicks.
        hostContext = context;
    }
}
