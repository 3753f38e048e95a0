/*
 * Connects the rating dialog to the app. The helper is passed to the dialog as its listener, and
 * it also needs the built dialog so that it can close it after acting on the rating.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;

import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.email.AppRater;
import dk.meltatec.rating.dialog.RatingDialog;

/**
 * Acts on the rating given in the rate dialog: a high rating (four or five stars) opens the store
 * page to rate the app there, a lower one opens the feedback email.
 */
public class RateDialogHelper implements RatingDialog.Listener {
    private static final float HIGH_RATING = 4f;

    private final Context context;
    /**
     * Null until setDialog is called. It can only be set after building, since building needs this
     * listener first; while it is null, dismissal is skipped.
     */
    private RatingDialog dialog;

    public RateDialogHelper(Context context) {
        this.context = context;
    }

    public void setDialog(RatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onRatingSubmitted(float rating) {
        if (rating >= HIGH_RATING) {
            AppRater.rateApp(context);
        } else {
            // The rating is cut to a whole number for the body, so 3.0 stars becomes 3.
            String body = context.getString(R.string.rate_dialog_feedback_body, (int) rating);
            context.startActivity(DialogHelper.createFeedbackIntent(context,
                    context.getString(R.string.error_email_feedback_title), body, null));
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
