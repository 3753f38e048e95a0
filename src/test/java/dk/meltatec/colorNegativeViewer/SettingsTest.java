/*
 * Opens ASettings under Robolectric, clicks preferences of its SettingsFragment by key string, and
 * checks what each click starts or shows. The cases are the intro guide with an override extra, a
 * rating dialog that leads to the store or to a feedback mail, the analytics consent switch, and a
 * message dialog. Every click drains the main looper so that posted work runs before the asserts.
 * Started intents are read back through StartTestSupport, which takes each one off Robolectric's
 * queue.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import dk.meltatec.colorNegativeViewer.intro.Intro1Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ASettings activity;
    private SettingsFragment fragment;

    @Before
    public void openSettings() {
        activity = Robolectric.setupActivity(ASettings.class);
        // The tests rely on SettingsFragment sitting in the R.id.content container of ASettings;
        // anywhere else this lookup yields null and every click helper fails.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void click(int keyId) {
        Preference preference = fragment.findPreference(activity.getString(keyId));
        preference.performClick();
        // A preference click may post its work, such as showing a dialog or starting an activity,
        // so the looper is idled before anything is read back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the rating dialog, checks that the positive button starts disabled, sets the stars on
     * the dialog's RatingBar, confirms, and returns the activity that the choice started.
     */
    private Intent rate(float stars) {
        click(R.string.pref_key_rate_app);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(stars);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        return nextStarted();
    }

    @Test
    public void openGuideStartsIntroWithOverride() {
        click(R.string.pref_key_open_guide);
        Intent intent = nextStarted();
        assertEquals(Intro1Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("INTRO_OVERRIDE", false));
    }

    @Test
    public void highRatingOpensStoreAndLowRatingOpensFeedbackEmail() {
        Intent store = rate(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=dk.meltatec.colorNegativeViewer"), store.getData());

        // At two stars the result is instead a chooser around a mailto whose decoded text names
        // the rating given.
        Intent email = rate(2);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertTrue(Uri.decode(mailtoOf(email).toString()).contains("I rated the app 2 of 5 stars"));
    }

    @Test
    public void analyticsOptOutSwitchesConsentAtOnce() {
        // The first click turns the opt-out on, so the FirebaseAnalytics tag records disabled
        // collection and drops the event. The second click turns it off again, and events are
        // logged at once.
        click(R.string.pref_key_analytics_opt_out);
        AnalyticsTracker.getInstance().logEvent("WHILE_OPTED_OUT");
        assertTrue(analyticsLogged("collection enabled false"));
        assertFalse(analyticsLogged("WHILE_OPTED_OUT"));

        click(R.string.pref_key_analytics_opt_out);
        AnalyticsTracker.getInstance().logEvent("OPTED_IN_AGAIN");
        assertTrue(analyticsLogged("event OPTED_IN_AGAIN"));
    }

    @Test
    public void messageEntryShowsItsMessageDialog() {
        click(R.string.pref_key_about);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.pref_message_about), message.getText().toString());
    }
}
