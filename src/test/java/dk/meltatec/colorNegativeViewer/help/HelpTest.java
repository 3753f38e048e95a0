/*
 * Tests the help flow under Robolectric: the two-item help list that DialogHelper shows, and the
 * HelpBlurryImages screen. That screen's focus-distance text comes from a camera registered on the
 * shadow CameraManager. The tests check which dialog or activity each choice leads to, that an
 * expandable section toggles, that Up points at the camera screen, and that answering no leads to
 * a feedback mail. The main looper is idled after each click so that posted dialog and list
 * callbacks run before the asserts.
 */
package dk.meltatec.colorNegativeViewer.help;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import org.robolectric.RuntimeEnvironment;

import dk.meltatec.colorNegativeViewer.ASettings;
import dk.meltatec.colorNegativeViewer.ColorNegativeCompensateShaderActivity;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Registers camera "0" with only its minimum focus distance set, in diopters, which are the
     * reciprocal of metres. HelpBlurryImages reads it during setup, so this must be called before
     * setupActivity.
     */
    private static void addCamera(float minFocusDiopters) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDiopters);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /**
     * Sets up a fresh ASettings only to host the dialog fragment, then shows the help list and
     * clicks the item at the given position. It returns the latest dialog afterwards. For an item
     * that starts an activity, that is still the closed help list, which is why the caller then
     * ignores it.
     */
    private static AlertDialog chooseHelp(int position) {
        ASettings host = Robolectric.setupActivity(ASettings.class);
        DialogHelper.showHelpDialog(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = (AlertDialog) latestDialog();
        ListView list = help.getListView();
        assertEquals(2, list.getCount());
        // The row view passed in is the list child at the same index; this matches the position
        // only while the list has not scrolled.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
        return (AlertDialog) latestDialog();
    }

    @Test
    public void helpItemsShowQualityTipsOrOpenBlurryImages() {
        AlertDialog tips = chooseHelp(0);
        TextView message = tips.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("light box"));

        chooseHelp(1);
        assertEquals(HelpBlurryImages.class.getName(), startedClass());
    }

    @Test
    public void blurryImagesShowsFocusDistanceAndTogglesSections() {
        addCamera(13f); // 7.7 cm, shown truncated
        HelpBlurryImages help = Robolectric.setupActivity(HelpBlurryImages.class);
        TextView distance = help.findViewById(R.id.camera_to_close_description);
        assertTrue(distance.getText().toString().contains("closer than 7 cm"));

        View group = help.findViewById(R.id.smudges_group);
        help.findViewById(R.id.smudges_expandable_bar).performClick();
        assertEquals(View.VISIBLE, group.getVisibility());
        help.findViewById(R.id.smudges_expandable_bar).performClick();
        assertEquals(View.GONE, group.getVisibility());

        help.findViewById(R.id.blurry_images_help_resolved_yes).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void upGoesBackToTheCameraScreen() {
        addCamera(13f);
        HelpBlurryImages help = Robolectric.setupActivity(HelpBlurryImages.class);
        // clickMenuItem only shows that home was handled; the parent intent is read separately, so
        // this checks the declared parent screen, not an activity actually started.
        assertTrue("Up is handled", shadowOf(help).clickMenuItem(android.R.id.home));
        Intent up = NavUtils.getParentActivityIntent(help);
        assertEquals(ColorNegativeCompensateShaderActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void noFocusDistanceGivesDefaultTextAndNoOffersFeedbackEmail() {
        // Zero diopters gives no distance to show, so the default string is expected in place of a
        // figure in centimetres.
        addCamera(0f);
        HelpBlurryImages help = Robolectric.setupActivity(HelpBlurryImages.class);
        TextView distance = help.findViewById(R.id.camera_to_close_description);
        assertEquals(help.getString(R.string.blurry_images_min_focus_distance_default), distance.getText().toString());

        // Answering no opens a confirmation dialog. Confirming it starts a chooser whose mailto
        // carries the blurry-images text, and the help screen finishes.
        help.findViewById(R.id.blurry_images_help_resolved_no).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent email = nextStarted();
        assertTrue(Uri.decode(mailtoOf(email).toString()).contains("I need help with blurry images."));
        assertTrue(help.isFinishing());
    }
}
