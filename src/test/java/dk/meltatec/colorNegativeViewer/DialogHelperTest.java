/*
 * Drives DialogHelper's dialogs on a running ASettings screen and checks what each button leads
 * to. StartTestSupport helpers press a button of the latest dialog and read back the next started
 * intent. Each test therefore shows one dialog, clicks, and then inspects the started intent or
 * the screen's state. The cases are the error dialog's feedback mail, the purchase dialog's
 * purchase screen and web fallback, the gear list dialog, and the GL version error closing its
 * screen.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import dk.meltatec.colorNegativeViewer.utils.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void errorDialogSendsMailWithTitleBodyAndDetails() {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        DialogHelper.showErrorDialogWithDetails(activity, R.string.camera_error_title, R.string.camera_error_description, "at line 3");
        // The negative button composes the feedback mail. Its intent arrives wrapped in a chooser,
        // whose EXTRA_INTENT carries the SENDTO action.
        clickButton(DialogInterface.BUTTON_NEGATIVE);

        Intent chooser = nextStarted();
        assertEquals(activity.getString(R.string.error_email_feedback_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The mailto URI is decoded so spaces and line breaks compare as plain text. The body is
        // the feedback prefix and dialog title, then the description, a blank line, "Details:" and
        // the details string.
        String mail = Uri.decode(mailtoOf(chooser).toString());
        assertEquals("mailto:feedback@example.com?subject=Color Negative Viewer feedback"
                + "&body=Color Negative Viewer feedback : Camera error\n" + activity.getString(R.string.camera_error_description)
                + "\n\nDetails:\nat line 3", mail);
    }

    @Test
    public void considerPurchasingOpensPurchaseOrRatesOnTheWebWithoutStoreApp() {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        DialogHelper.showConsiderPurchasingDialog(activity);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PurchaseActivity.class.getName(), startedClass());

        // No store app: only the web page of the store can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dk.meltatec.colorNegativeViewer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        DialogHelper.showConsiderPurchasingDialog(activity);
        // With only the web page resolvable, the neutral button must start a view of that exact
        // URI.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void checkGearListOpensGearList() {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        DialogHelper.showCheckGearListDialog(activity);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GearList.class.getName(), startedClass());
    }

    @Test
    public void glVersionErrorFinishesTheScreenWhenDismissed() {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        DialogHelper.showGlVersionError(activity);
        // The dialog is dismissed rather than answered with a button. The main looper is idled so
        // the queued dismiss callback runs before isFinishing is checked.
        latestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
