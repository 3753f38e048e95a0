/*
 * A preference dialog fragment that only shows its dialog and stores nothing.
 */
package dk.meltatec.colorNegativeViewer.utils;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The boolean callback ignores its value.
 */
public class MessagePreferenceDialogFragment extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Any key gives this dialog's own preference, whatever was asked for.
        return getPreference();
    }
}
