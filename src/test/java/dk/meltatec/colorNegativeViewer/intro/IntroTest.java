/*
 * Tests the two-screen intro under Robolectric. Intro1Activity shows its guide on first start and
 * moves on to Intro2Activity. Once AppSettings marks the intro done, it finishes and opens the
 * camera screen instead, unless the INTRO_OVERRIDE extra is set. Intro2Activity's Lottie animation
 * must load and advance, and its done button records the intro as done and opens the camera
 * screen.
 */
package dk.meltatec.colorNegativeViewer.intro;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.airbnb.lottie.LottieAnimationView;

import dk.meltatec.colorNegativeViewer.ColorNegativeCompensateShaderActivity;
import dk.meltatec.colorNegativeViewer.R;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.nextStarted;
import static dk.meltatec.colorNegativeViewer.StartTestSupport.startedClass;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void firstStartShowsGuideAndNextOpensIntro2() {
        Intro1Activity intro = Robolectric.setupActivity(Intro1Activity.class);
        assertFalse(intro.isFinishing());
        TextView greeting = intro.findViewById(R.id.intro_greeting_text);
        assertTrue(greeting.getTypeface().isBold());

        intro.findViewById(R.id.next_button).performClick();
        assertEquals(Intro2Activity.class.getName(), startedClass());
    }

    @Test
    public void doneIntroSkipsToCameraUnlessOverridden() {
        // The flag is set before setupActivity because the skip decision is already made by the
        // end of setup, as the isFinishing check right after shows.
        AppSettings.getInstance().setIntroDone(true);
        Intro1Activity skipped = Robolectric.setupActivity(Intro1Activity.class);
        assertTrue(skipped.isFinishing());
        assertEquals(ColorNegativeCompensateShaderActivity.class.getName(), startedClass());

        Intent override = new Intent(RuntimeEnvironment.getApplication(), Intro1Activity.class)
                .putExtra("INTRO_OVERRIDE", true);
        Intro1Activity shown = Robolectric.buildActivity(Intro1Activity.class, override).setup().get();
        assertFalse(shown.isFinishing());
        // The override starts nothing else; the earlier camera intent was already taken off the
        // queue by startedClass, so null is expected here.
        assertNull(nextStarted());
    }

    @Test
    public void intro2PlaysAnimationMarksDoneAndOpensCamera() throws Exception {
        Intro2Activity intro2 = Robolectric.setupActivity(Intro2Activity.class);
        LottieAnimationView animation = intro2.findViewById(R.id.animation_view);
        // The composition loads asynchronously, so the loop waits up to 50 rounds of 20 ms, one
        // second in all, and idles the looper each round to deliver the result.
        for (int i = 0; i < 50 && animation.getComposition() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(animation.getComposition());
        // Three seconds of looper time drive the animation forward; progress above 0.2 shows that
        // it is actually playing rather than stalled at the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(animation.getProgress() > 0.2f);

        intro2.findViewById(R.id.done_button).performClick();
        assertTrue(AppSettings.getInstance().isIntroDone());
        assertEquals(ColorNegativeCompensateShaderActivity.class.getName(), startedClass());
        assertTrue(intro2.isFinishing());
    }
}
