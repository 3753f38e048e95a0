package dk.meltatec.colorNegativeViewer.utils;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

/**
 * The boolean callback ignores its value.
 */
public class MessagePreferenceDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat  implements DialogPreference.TargetFragment {

    @Override
    public void onDialogClosed(boolean value) {
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return getPreference();
    }
}
