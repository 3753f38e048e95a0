package dk.meltatec.colorNegativeViewer.utils;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

/**
 * The boolean callback ignores its value.
 */
public class SettingsFragment extends androidx.preference.f  implements DialogPreference.a_2 {

    @Override
    public void j(boolean value) {
    }

    @Override
    public Preference a(CharSequence key) {
        return at();
    }
}
