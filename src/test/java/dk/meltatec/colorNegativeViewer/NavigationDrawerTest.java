/*
 * Tests the navigation drawer that the app's screens share, using ASettings as host, along with
 * LightBoxActivity and GearList. Entries are fired either through the menu's
 * performIdentifierAction or by clicking the entry's own view. StartTestSupport then reads back
 * the intent each one started. Drawer state is read only after its slide has been driven by hand.
 * The light box must be immersive and spend its first back press on opening the drawer; the gear
 * list must request its images through Glide and open product pages.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.request.Request;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.find;
import static dk.meltatec.colorNegativeViewer.StartTestSupport.nextStarted;
import static dk.meltatec.colorNegativeViewer.StartTestSupport.startedClass;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of activity_base, and the light box and gear list screens that live in it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /** Lets the drawer's slide run; Robolectric draws no frames, so each step scrolls it on by hand. */
    private static boolean drawerOpenAfterSlide(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Ten 100 ms steps cover one second in all; stopping earlier could leave the drawer
        // mid-slide, so isDrawerOpen would still be false.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.nav_view));
    }

    /**
     * Opens a fresh ASettings, fires one entry and returns the intent it started, or null.
     * Settings must already be checked as the current screen. The screen must finish after moving
     * to another screen. It must stay open for support_buy, for an intent without a component such
     * as a web link, and when nothing was started.
     */
    private static Intent select(int itemId) {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_settings).isChecked());
        menu.performIdentifierAction(itemId, 0);
        Intent started = nextStarted();
        boolean keepsScreen = itemId == R.id.support_buy || started == null || started.getComponent() == null;
        assertEquals(!keepsScreen, activity.isFinishing());
        return started;
    }

    @Test
    public void entriesOpenTheirScreensAndTheCurrentOneIsChecked() {
        // The two arrays pair up by index: each entry must start exactly the class at the same
        // position.
        int[] screens = {R.id.nav_camera, R.id.nav_image, R.id.nav_gallery, R.id.nav_light_box, R.id.support_buy, R.id.support_gear};
        Class<?>[] classes = {ColorNegativeCompensateShaderActivity.class, SelectPictureActivity.class, GalleryActivity.class,
                LightBoxActivity.class, PurchaseActivity.class, GearList.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(classes[i].getName(), select(screens[i]).getComponent().getClassName());
        }
        // The video entry opens a web address rather than a screen, so only its data string is
        // compared.
        assertEquals("https://youtu.be/GfX1E3W2IlI", select(R.id.nav_video_dslr).getDataString());
        assertNull(select(R.id.nav_settings)); // the current screen
    }

    /** Taps an entry's own view in the drawer, which checks the entry as the drawer does. */
    private static void tap(Activity activity, int itemId) {
        NavigationMenuView entries = find(activity.findViewById(R.id.nav_view), NavigationMenuView.class);
        // Only entries currently present as child views can be found; an entry that is not bound
        // fails the test with its id.
        for (int i = 0; i < entries.getChildCount(); i++) {
            View entry = entries.getChildAt(i);
            if (entry instanceof NavigationMenuItemView && ((NavigationMenuItemView) entry).getItemData().getItemId() == itemId) {
                entry.performClick();
                return;
            }
        }
        fail("no entry shown for " + itemId);
    }

    @Test
    public void removeWatermarkOpensThePurchaseScreenEachTime() {
        ActivityController<ASettings> settings = Robolectric.buildActivity(ASettings.class).setup();
        // Done twice, with a full pause-stop-restart-resume in between, so the second tap shows
        // the entry still opens the purchase screen after returning.
        for (int i = 0; i < 2; i++) {
            tap(settings.get(), R.id.support_buy);
            assertEquals(PurchaseActivity.class.getName(), startedClass());
            settings.pause().stop().restart().resume(); // back from the purchase screen
        }
    }

    @Test
    public void menuButtonOpensTheDrawer() {
        ASettings activity = Robolectric.setupActivity(ASettings.class);
        // The drawer starts closed; the home item must report itself handled and leave the drawer
        // open once the slide ends.
        assertFalse(drawerOpenAfterSlide(activity));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(drawerOpenAfterSlide(activity));
    }

    @Test
    public void lightBoxIsImmersiveAndBackOpensDrawerBeforeLeaving() {
        LightBoxActivity lightBox = Robolectric.setupActivity(LightBoxActivity.class);
        // The system UI flags are compared as one exact value, so any added or dropped flag fails.
        // The toolbar is gone, and a hint toast is shown on start.
        assertEquals(5381, lightBox.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(View.GONE, lightBox.findViewById(R.id.toolbar).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Light box works best"));

        // The first back press opens the drawer and keeps the screen. Only the second press, made
        // with the drawer open, finishes it.
        lightBox.onBackPressed();
        assertTrue(drawerOpenAfterSlide(lightBox));
        assertFalse(lightBox.isFinishing());
        lightBox.onBackPressed();
        assertTrue(lightBox.isFinishing());
    }

    @Test
    public void gearEntriesAskGlideAndOpenProductPages() {
        GearList gear = Robolectric.setupActivity(GearList.class);
        int[] images = {R.id.imgLightTable, R.id.imgCamera, R.id.imgTripod};
        int[] containers = {R.id.containerLightTable, R.id.containerCamera, R.id.containerTripod};
        String[] products = {"B013SHKTXO", "B00U6SBUIM", "B07D2BSWGB"};
        for (int i = 0; i < images.length; i++) {
            // Glide stores its request as a tag on the target view, so finding a Request there
            // shows a load was started for that image.
            Object request = gear.findViewById(images[i]).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            assertTrue(request instanceof Request);
            gear.findViewById(containers[i]).performClick();
            Intent page = nextStarted();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Checked by prefix, so anything after the product code in the address is not
            // compared.
            assertTrue(page.getDataString().startsWith("https://www.amazon.com/gp/product/" + products[i]));
        }
    }
}
