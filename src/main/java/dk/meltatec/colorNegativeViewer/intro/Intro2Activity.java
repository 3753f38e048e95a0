/*
 * Plays a looping intro animation for as long as the screen lives and waits for the done button.
 * The button logs the event, records in the settings that the intro is done, and replaces the
 * whole task with the main screen.
 */
package dk.meltatec.colorNegativeViewer.intro;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import dk.meltatec.colorNegativeViewer.AnalyticsTracker;
import dk.meltatec.colorNegativeViewer.ColorNegativeCompensateShaderActivity;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

/**
 * Second and last screen of the intro guide. It plays the intro animation; its button marks the
 * intro done and opens the main screen in place of the guide.
 */
public class Intro2Activity extends AppCompatActivity {
    private AnimatorSet animatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro2);

        // This must come after setContentView, because the text view is looked up in that layout;
        // the font file is read from the app's assets.
        FontHelper.applyFont(this, R.id.intro_animation_text, "fonts/RobotoSlab-Bold.ttf");

        // The set is kept in a field so that onDestroy can cancel it.
        animatorSet = new IntroAnimator(this).buildAnimatorSet();
        animatorSet.start();

        Button doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logEvent("GUIDE_COMPLETED");
                // The flag is stored before the main screen starts.
                AppSettings.getInstance().setIntroDone(true);

                // The guide screens leave the back stack, so Back from the main screen exits.
                Intent intent = new Intent(Intro2Activity.this, ColorNegativeCompensateShaderActivity.class);
                // CLEAR_TASK works only together with NEW_TASK; the two flags empty the task
                // before the main screen starts in it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // finish also ends this screen right away, so it does not linger on top of the
                // cleared task.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The animation loops forever, so it is stopped with the screen.
        animatorSet.cancel();
        super.onDestroy();
    }
}
