/*
 * Static helpers that read back what the app did under Robolectric: the next activity started, the
 * mailto inside a chooser, the latest dialog and its buttons, and lines logged under the
 * FirebaseAnalytics tag. They keep no state of their own, so each result depends on what earlier
 * steps of the same test started, showed or logged. find is the one helper that is pure: it walks
 * a view tree and returns the first view of the wanted type.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the tests of the start, settings, help and drawer screens. */
public final class StartTestSupport {
    private StartTestSupport() {
    }

    public static Intent nextStarted() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
        // the next one and null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String startedClass() {
        // Throws NullPointerException when no activity was started, because nextStarted then
        // returns null.
        return nextStarted().getComponent().getClassName();
    }

    /** The mailto address inside a chooser that EmailIntentFactory built. */
    public static Uri mailtoOf(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
    }

    /** Clicks a button of the latest AlertDialog; the dialog runs its listener from a posted message. */
    public static void clickButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the Firebase stand-in logged a line that contains the text. */
    public static boolean analyticsLogged(String text) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first, checking a view before its children, and returns the first match
        // in that order. It returns null when nothing in the tree is of the type.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
