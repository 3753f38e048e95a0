/*
 * DialogPreference with no behaviour of its own; the (Context, AttributeSet) constructor lets it
 * be declared in preference XML.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class MessagePreferenceDialog extends DialogPreference {
    public MessagePreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
