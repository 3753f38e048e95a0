/*
 * Wraps an AlertDialog whose view is a five-star RatingBar, configured through the Builder. The
 * Builder must be given a title and a listener before build, because the constructor reads both.
 * The bar's change listener and show both call updatePositiveButton, which keeps the submit button
 * enabled exactly when at least one star is set. One builder color tints both the stars and the
 * buttons.
 */
package dk.meltatec.rating.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog that asks for a rating of one to five stars. The positive button is enabled once a
 * star is chosen and hands the rating to the listener; the negative button only closes the dialog.
 */
public class RatingDialog {

    public interface Listener {
        void onRatingSubmitted(float rating);
    }

    private final AlertDialog dialog;
    private final RatingBar ratingBar;
    private final int color;

    private RatingDialog(Builder builder) {
        color = builder.color;
        ratingBar = new RatingBar(builder.context);
        // Whole-star steps give ratings 0, 1, 2, 3, 4 or 5, where 0 means no star has been chosen
        // yet.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setProgressTintList(ColorStateList.valueOf(color));
        // Every rating change, whether by the user or in code, rechecks the positive button.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> updatePositiveButton());
        // Copied to a local so the click handler keeps the listener that was set at build time,
        // even if the builder changes later.
        Listener listener = builder.listener;
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title.getText())
                .setView(ratingBar)
                .setPositiveButton(builder.positiveText, (d, which) -> listener.onRatingSubmitted(ratingBar.getRating()))
                .setNegativeButton(builder.negativeText, null)
                .create();
    }

    public void show() {
        dialog.show();
        // The dialog's buttons are not available before show, so their text colors and enabled
        // state are set after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        updatePositiveButton();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Skipped while the dialog is not showing, since the rating bar's listener can fire before
     * show, when getButton does not give a usable button.
     */
    private void updatePositiveButton() {
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ratingBar.getRating() > 0);
        }
    }

    /**
     * Fields left unset keep their defaults: a null title and listener, color 0 and text ids 0.
     */
    public static class Builder {
        private final Context context;
        private RatingDialogTitle title;
        private Listener listener;
        private int color;
        private int positiveText;
        private int negativeText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(RatingDialogTitle title) {
            this.title = title;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setPositiveText(int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
