/*
 * Help screen for blurry photos. On creation it inflates its layout and fills in the camera's
 * minimum focus distance. It then wires two collapsible sections and the "did this help" buttons.
 * Both buttons log the same analytics event with a resolved flag. "Yes" closes the screen at once;
 * "no" opens a contact dialog that can launch a feedback email and closes the screen when the
 * dialog is dismissed.
 */
package dk.meltatec.colorNegativeViewer.help;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.DialogHelper;

public class HelpBlurryImages extends AppCompatActivity {

    // Converts diopters (1/m) to centimeters
    private float diopterToCm(float diopters) {
        return 1.0f / diopters * 100.0f;
    }

    /**
     * Each bar toggles its own group between VISIBLE and GONE and swaps the arrow to match: a down
     * arrow when collapsed, an up arrow when expanded.
     */
    private void setupExpandableSections() {

        final Group blurryGroup = findViewById(R.id.smudges_group);
        final ImageView blurryArrow = findViewById(R.id.smudges_expandable_bar_image);

        final View blurryBar = findViewById(R.id.smudges_expandable_bar);
        blurryBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blurryGroup.getVisibility() == View.VISIBLE) {
                    blurryGroup.setVisibility(View.GONE);
                    blurryArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                } else {
                    blurryGroup.setVisibility(View.VISIBLE);
                    blurryArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                }
            }
        });

        final Group handGroup = findViewById(R.id.hand_movement_group);
        final ImageView handArrow = findViewById(R.id.hand_movement_expandable_bar_image);

        final View handBar = findViewById(R.id.hand_movement_expandable_bar);
        handBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handGroup.getVisibility() == View.VISIBLE) {
                    handGroup.setVisibility(View.GONE);
                    handArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                } else {
                    handGroup.setVisibility(View.VISIBLE);
                    handArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                }
            }
        });
    }

    private void setupFeedbackButtons() {
        Button resolveButton = findViewById(R.id.blurry_images_help_resolved_yes);
        resolveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons send HELP_READ with the same issue key and differ only in
                // HELP_ISSUE_RESOLVED, so analytics can count how often the page helped.
                Bundle params = new Bundle();
                params.putBoolean("HELP_ISSUE_RESOLVED", true);
                params.putString("HELP_ISSUE", "blurry_images");
                AnalyticsTracker.getInstance().logEventWithParams("HELP_READ", params);

                finish();
            }
        });

        Button notResolveButton = findViewById(R.id.blurry_images_help_resolved_no);
        notResolveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putBoolean("HELP_ISSUE_RESOLVED", false);
                params.putString("HELP_ISSUE", "blurry_images");
                AnalyticsTracker.getInstance().logEventWithParams("HELP_READ", params);

                // The activity is finished in the dismiss listener rather than here, so the dialog
                // stays up until the user leaves it. The positive choice starts the email intent
                // first.
                DialogHelper.showContactDevDialog(HelpBlurryImages.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The subject-line text from resources has the topic and a newline
                                // appended before it is passed to the intent builder.
                                String title = getString(R.string.help_email_feedback_title) + " blurry images." + '\n';
                                Intent emailIntent =
                                        DialogHelper.createFeedbackIntent(HelpBlurryImages.this,
                                                getString(R.string.error_email_feedback_title),
                                                title, null);
                                startActivity(emailIntent);
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

            }
        });
    }

    private void showMinFocusDistance() {
        String distance = "";

        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // Stays 0 if reading the camera characteristics throws, which sends the code to the
        // default text below.
        Float distanceDiopters = 0.0f;
        try {
            // Only the first camera id in the list is consulted.
            CameraCharacteristics camInfo = cm.getCameraCharacteristics(cm.getCameraIdList()[0]);
            distanceDiopters = camInfo
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // The Camera2 API reports null when the key is unavailable and 0 for a fixed-focus lens.
        // Neither gives a usable distance, so both show the generic text.
        if (distanceDiopters == null || distanceDiopters == 0) {
            distance = getString(R.string.blurry_images_min_focus_distance_default);
        } else {

            float distCm = diopterToCm(distanceDiopters);

            // The centimetre value is truncated to an int before formatting: 3 diopters gives
            // 33.33 cm, shown as 33.
            distance = String.format(getString(R.string.blurry_images_min_focus_distance_custom),
                    (int) distCm);
        }

        TextView closeDescription = findViewById(R.id.camera_to_close_description);
        closeDescription.setText(distance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the helper methods below, since each of them looks up
        // views by id.
        setContentView(R.layout.activity_help_blurry_images);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showMinFocusDistance();

        setupExpandableSections();

        setupFeedbackButtons();
    }
}
