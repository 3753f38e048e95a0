/*
 * Builds the settings screen from the preferences XML and wires three entries to actions:
 * reopening the intro guide, showing a rating dialog and showing a help dialog, each logged
 * through AnalyticsTracker. While resumed, it listens for preference changes and asks
 * AnalyticsTracker to update consent when the analytics opt-out value changes. onCreatePreferences
 * must run before onResume, since it assigns the SharedPreferences used there.
 * MessagePreferenceDialog entries open a dedicated dialog fragment, and other preference dialogs
 * use the default handling.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import dk.meltatec.colorNegativeViewer.intro.Intro1Activity;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;
import dk.meltatec.colorNegativeViewer.utils.MessagePreferenceDialog;
import dk.meltatec.colorNegativeViewer.utils.MessagePreferenceDialogFragment;
import dk.meltatec.colorNegativeViewer.utils.RateDialogHelper;
import dk.meltatec.rating.dialog.RatingDialog;
import dk.meltatec.rating.dialog.RatingDialogTitle;

public class SettingsFragment extends PreferenceFragmentCompat {
    private SharedPreferences sharedPreferences;

    /**
     * Kept in a field so the same listener object is both registered and unregistered. A new
     * method reference at each call would be a different object, and unregister would not find it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onSharedPreferenceChanged;

    private void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to every key other than the analytics opt-out are ignored.
        if (key.equals(getString(R.string.pref_key_analytics_opt_out))) {
            AnalyticsTracker.getInstance().updateAnalyticsConsent();
        }
    }

    private void bindOnlineGuidePreference() {
        // The key must exist in the inflated preferences, otherwise findPreference returns null
        // and this call throws. The other two bind methods have the same requirement.
        Preference preference = findPreference(getString(R.string.pref_key_online_guide));
        preference.setOnPreferenceClickListener(this::onOnlineGuideClicked);
    }

    private void bindRateAppPreference() {
        Preference preference = findPreference(getString(R.string.pref_key_rate_app));
        preference.setOnPreferenceClickListener(this::onRateAppClicked);
    }

    private void bindOpenGuidePreference() {
        Preference preference = findPreference(getString(R.string.pref_key_open_guide));
        preference.setOnPreferenceClickListener(this::onOpenGuideClicked);
    }

    private void showRateDialog() {
        AnalyticsTracker.getInstance().logEvent("RATE_DIALOG_OPENED");
        RateDialogHelper rateDialog = new RateDialogHelper(getActivity());
        RatingDialogTitle rateDialogContent = new RatingDialogTitle(getString(R.string.rate_dialog_title_part_one), getString(R.string.app_name));
        int primaryColor = getResources().getColor(R.color.primary);
        // RateDialogHelper acts as the dialog's listener and is handed the built dialog only after
        // show() has been called.
        RatingDialog dialog = new RatingDialog.Builder(getActivity())
                .setTitle(rateDialogContent)
                .setListener(rateDialog)
                .setColor(primaryColor)
                .setPositiveText(R.string.rate_dialog_positive_text)
                .setNegativeText(R.string.rate_dialog_negative_text)
                .build();
        dialog.show();
        rateDialog.setDialog(dialog);
    }

    private boolean onOpenGuideClicked(Preference preference) {
        AnalyticsTracker.getInstance().logEvent("GUIDE_REOPENED");
        Intent openIntro1Intent = new Intent(MainApplication.getAppContext(), Intro1Activity.class);
        Bundle openIntroExtras = new Bundle();
        // INTRO_OVERRIDE set to true is passed to Intro1Activity in the intent extras.
        openIntroExtras.putBoolean("INTRO_OVERRIDE", true);
        openIntro1Intent.putExtras(openIntroExtras);
        startActivity(openIntro1Intent);
        return true;
    }

    private boolean onRateAppClicked(Preference preference) {
        showRateDialog();
        return true;
    }

    private boolean onOnlineGuideClicked(Preference preference) {
        Bundle bundle = new Bundle();
        // Tags the HELP_OPENED event with the place help was opened from.
        bundle.putString("HELP_OPENED_FROM", "settings");
        AnalyticsTracker.getInstance().logEventWithParams("HELP_OPENED", bundle);
        DialogHelper.showHelpDialog(getFragmentManager());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays paired with the unregister call in onPause(). This needs sharedPreferences already
        // assigned by onCreatePreferences.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // This must be assigned before onResume() or onPause() run, because both dereference it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.preferences);
        // Binding runs after addPreferencesFromResource because findPreference can only find
        // entries once the XML is inflated.
        bindOpenGuidePreference();
        bindRateAppPreference();

        bindOnlineGuidePreference();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment f = null;
        // Only MessagePreferenceDialog gets the custom fragment, which receives the preference key
        // under the argument name "key".
        if (preference instanceof MessagePreferenceDialog) {
            f = new MessagePreferenceDialogFragment();
            Bundle b = new Bundle(1);
            b.putString("key", preference.getKey());
            f.setArguments(b);
        }

        if (f != null) {
            // Links the dialog back to this fragment and shows it under a fixed tag in the
            // fragment manager.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            // Every other preference type falls back to PreferenceFragmentCompat's default dialog
            // handling.
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
