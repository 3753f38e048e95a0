/*
 * Static helpers that build and show the app's alert dialogs and route their button presses.
 * Several dialogs log analytics events when shown and when a button is chosen, and the buttons can
 * open the purchase screen, the gear list, app rating or a feedback email. Error dialogs can add a
 * send button that composes a feedback email from the dialog's title, body and optional details.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentManager;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.GearList;
import dk.meltatec.colorNegativeViewer.PurchaseActivity;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.help.HelpDialogFragment;
import dk.meltatec.email.AppRater;

import java.io.File;

public class DialogHelper {

    /**
     * Delegates to EmailIntentFactory and uses the feedback title string as the chooser title.
     */
    public static Intent createFeedbackIntent(Context context, String title, String body, File file) {
        return EmailIntentFactory.createEmailIntent(
                context,
                title,
                body,
                file,
                context.getString(R.string.error_email_feedback_title));
    }



    /**
     * Returns the builder unshown, so callers can add to it before calling show. A null
     * okClickListener gets a no-op listener, so the OK button is still present and simply
     * dismisses the dialog.
     */
    public static AlertDialog.Builder buildErrorDialog(final Context context, final String title, final String body, boolean includeSendButton, String details, DialogInterface.OnClickListener okClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);
        if (okClickListener == null) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> doNothing(dialog, which));

        } else {
            builder.setPositiveButton(android.R.string.ok, okClickListener);
        }
        if (includeSendButton) {
            // The send button sits in the negative slot and passes the dialog's own title, body
            // and details on to the feedback email.
            builder.setNegativeButton(R.string.error_dialog_send_email_button_title, (dialog, which) -> sendFeedbackEmail(context, title, body, details, dialog, which));
        }
        return builder;
    }
    
    /**
     * The dialog has no buttons, so it closes only by being cancelled; any dismissal finishes the
     * activity.
     */
    public static void showGlVersionError(final Activity activity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.error_dialog_title);
        alertBuilder.setMessage(R.string.error_dialog_description_gl_version_too_low);
        alertBuilder.setOnDismissListener((dialog) -> finishActivity(activity, dialog));
        alertBuilder.create().show();
    }

    private static void finishActivity(Activity activity, DialogInterface dialog) {
        activity.finish();
    }


    public static void showConsiderPurchasingDialog(final Context context) {
        AnalyticsTracker.getInstance().logEvent("SHOW_CONSIDER_PURCHASING_DIALOG");
        // Wrapping the context with AppTheme gives the dialog the app theme even when the caller's
        // context uses another theme.
        Context dialogContext = new ContextThemeWrapper(context, R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(R.string.consider_purchasing_dialog_title);
        builder.setMessage(R.string.consider_purchasing_dialog_message);
        builder.setPositiveButton(R.string.consider_purchasing_dialog_positive_title, (dialog, which) -> openPurchaseScreen(context, dialog, which));
        builder.setNegativeButton(R.string.no_thanks, (dialog, which) -> logPurchaseDeclined(dialog, which));
        builder.setNeutralButton(R.string.consider_purchasing_dialog_neutral_title, (dialog, which) -> rateApp(context, dialog, which));
        builder.show();
    }

    public static void showErrorDialog(final Context context, final int title, final int description) {
        // No send button and no details, so the dialog offers only OK.
        DialogHelper.buildErrorDialog(context, context.getString(title), context.getString(description), false, null, null).show();
    }

    public static void showErrorDialogWithDetails(final Context context, final int title, final int description, final String details) {
        // Adds the send button, and the details are appended to the email body only when they are
        // non-empty.
        DialogHelper.buildErrorDialog(context, context.getString(title), context.getString(description), true, details, null).show();
    }



    public static void showContactDevDialog(final Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.contact_dev_dialog_title);
        builder.setMessage(R.string.contact_dev_dialog_message);
        builder.setPositiveButton(R.string.help_contact_developers, positiveListener);
        // A null listener still shows the button, which just dismisses; the dismiss listener then
        // runs for either button.
        builder.setNegativeButton(R.string.help_no, null);
        builder.setOnDismissListener(dismissListener);
        builder.show();
    }

    public static void showHelpDialog(FragmentManager fragmentManager) {
        new HelpDialogFragment().show(fragmentManager, "HelpDialogFragment");
    }

    /**
     * Shows a dialog offering to open the Gear List
     * @param context is the context the dialog is shown in
     */
    public static void showCheckGearListDialog(final Context context) {
        // The event is logged as soon as the dialog is shown, before the user chooses anything.
        AnalyticsTracker.getInstance().logEvent("SHOW_CHECK_GEAR_LIST");
        Context dialogContext = new ContextThemeWrapper(context, R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(R.string.check_gear_list_dialog_title);
        builder.setMessage(R.string.check_gear_list_dialog_description);
        builder.setPositiveButton(R.string.check_gear_list_dialog_ok, (dialog, which) -> openGearList(context, dialog, which));
        builder.setNegativeButton(R.string.no_thanks, (dialog, which) -> logCheckGearDeclined(dialog, which));
        builder.show();
    }

    /**
     * Logs where the gear list was opened from, then starts it from the caller's context, not the
     * themed dialog context.
     */
    private static void openGearList(Context context, DialogInterface dialog, int which) {
        Bundle params = new Bundle();
        params.putString("OPENED_FROM", "OPEN_FROM_CHECK_GEAR_DIALOG");
        AnalyticsTracker.getInstance().logEventWithParams("GEAR_LIST_SCREEN_STARTED", params);
        Intent intent = new Intent(context, GearList.class);
        context.startActivity(intent);
    }

    private static void rateApp(Context context, DialogInterface dialog, int which) {
        AnalyticsTracker.getInstance().logEvent("CONSIDER_PURCHASING_RATE_APP");
        AppRater.rateApp(context);
    }

    /**
     * Logs the opening source, then starts the purchase screen.
     */
    private static void openPurchaseScreen(Context context, DialogInterface dialog, int which) {
        Bundle params = new Bundle();
        params.putString("PURCHASE_OPENED_FROM", "consider_purchasing_dialog");
        AnalyticsTracker.getInstance().logEventWithParams("PURCHASE_SCREEN_STARTED", params);
        Intent intent = new Intent(context, PurchaseActivity.class);
        context.startActivity(intent);
    }

    /**
     * For title "Error" and body "Failed" the body becomes "<feedback title> : Error\nFailed",
     * followed by "\n\nDetails:\n" and the details when they are non-empty. The email subject is
     * the feedback title string, and no file is attached.
     */
    private static void sendFeedbackEmail(Context context, String title, String body, String details, DialogInterface dialog, int which) {
        String sendBody = context.getString(R.string.error_email_feedback_title) + " : " + title + "\n" + body;
        if (details != null && !details.equals("")) {
            sendBody += "\n\nDetails:\n" + details;
        }
        context.startActivity(createFeedbackIntent(context, context.getString(R.string.error_email_feedback_title), sendBody, null));
    }

    /**
     * Exists only so the OK button has a listener; pressing it only dismisses the dialog.
     */
    private static void doNothing(DialogInterface dialog, int which) { }

    private static void logPurchaseDeclined(DialogInterface dialog, int which) {
        AnalyticsTracker.getInstance().logEvent("CONSIDER_PURCHASING_DECLINED");
    }

    private static void logCheckGearDeclined(DialogInterface dialog, int which) {
        AnalyticsTracker.getInstance().logEvent("SHOW_CHECK_GEAR_LIST_DECLINED");
    }

}
