/*
 * Entry screen of the intro guide: it shows the first intro page, or skips straight to the main
 * viewer once the guide has been completed. An "INTRO_OVERRIDE" extra forces the page to show
 * anyway. The Next button logs an analytics event and opens the second intro page with a
 * shared-element transition on the coloured background.
 */
package dk.meltatec.colorNegativeViewer.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.ColorNegativeCompensateShaderActivity;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

public class Intro1Activity extends AppCompatActivity {

    private void setupViews() {

        // Inflate views from XML
        setContentView(R.layout.activity_intro1);

        // Set font
        FontHelper.applyFont(this, R.id.intro_greeting_text, "fonts/RobotoSlab-Bold.ttf");

        // Fetch views
        View coloredBg = findViewById(R.id.colored_bg);
        Button nextButton = findViewById(R.id.next_button);

        // Set button press listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Log startEvent
                AnalyticsTracker.getInstance().logEvent("GUIDE_STARTED");

                // Open next activity
                Intent intent = new Intent(Intro1Activity.this, Intro2Activity.class);
                // Shares the coloured background view with Intro2Activity under the name
                // "bg_color"; the background then animates across only if the target layout gives
                // its view the same transition name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Intro1Activity.this, coloredBg, "bg_color");
                startActivity(intent, options.toBundle());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView or finish are used below.
        super.onCreate(savedInstanceState);

        // Fetch extras from intent
        boolean introOverride = false;
        // getExtras is null when the activity is launched without extras, and getBoolean returns
        // false when the key is absent, so a plain launch never overrides.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            introOverride = extras.getBoolean("INTRO_OVERRIDE");
        }

        // Check if the guide already has been shown
        boolean introDone = AppSettings.getInstance().isIntroDone();
        // Shows the page when the guide is not done, or when forced; for example introDone true
        // with override false takes the skip branch.
        if (!introDone || introOverride) {
            setupViews();

        } else {
            // If so, skip this screen and open the main screen
            Intent intent = new Intent(this, ColorNegativeCompensateShaderActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the main screen does
            // not land on an empty intro activity.
            finish();
        }
    }
}
