/*
 * Wires a navigation drawer to the app's screens. setup must run first, because it looks up the
 * drawer and the navigation view that every other method uses. Selecting an unchecked item closes
 * the drawer and starts the matching screen, finishing the current activity for most destinations.
 * The purchase screen and the video items open on top instead, leaving the current activity
 * running. Selecting the already checked item only closes the drawer.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class NavigationDrawerController {

  private DrawerLayout drawerLayout;

  private NavigationView navigationView;

  /**
   * Returns true for every item, which tells NavigationView the selection was handled and shows it
   * as selected. An item id with no branch just closes the drawer.
   */
  private boolean onNavigationItemSelected(Activity activity, MenuItem item) {
    drawerLayout.closeDrawers();
    // The checked item marks the current screen, so picking it again does not restart that screen.
    if (!item.isChecked()) {
      if (item.getItemId() == R.id.nav_camera) {
        activity.startActivity(new Intent(activity, ColorNegativeCompensateShaderActivity.class));
        activity.finish();
      } else if (item.getItemId() == R.id.nav_image) {
        activity.startActivity(new Intent(activity, SelectPictureActivity.class));
        activity.finish();
      } else if (item.getItemId() == R.id.nav_gallery) {
        activity.startActivity(new Intent(activity, GalleryActivity.class));
        activity.finish();
      } else if (item.getItemId() == R.id.nav_light_box) {
        activity.startActivity(new Intent(activity, LightBoxActivity.class));
        activity.finish();
      } else if (item.getItemId() == R.id.support_buy) {
        // The purchase and gear entries log their screen start with the drawer as source before
        // launching.
        Bundle params = new Bundle();
        params.putString("PURCHASE_OPENED_FROM", "menu_drawer");
        AnalyticsTracker.getInstance().logEventWithParams("PURCHASE_SCREEN_STARTED", params);
        activity.startActivity(new Intent(activity, PurchaseActivity.class));
      } else if (item.getItemId() == R.id.support_gear) {
        Bundle params = new Bundle();
        params.putString("OPENED_FROM", "menu_drawer");
        AnalyticsTracker.getInstance().logEventWithParams("GEAR_LIST_SCREEN_STARTED", params);
        activity.startActivity(new Intent(activity, GearList.class));
        activity.finish();
      } else if (item.getItemId() == R.id.nav_video_diy_rig) {
        // The video entries hand a web address to whichever app handles ACTION_VIEW and keep the
        // current activity alive.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/rcegRO08o3E")));
      } else if (item.getItemId() == R.id.nav_video_dslr) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/GfX1E3W2IlI")));
      } else if (item.getItemId() == R.id.nav_video_backlight) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/jOmJvA-vPoM")));
      } else if (item.getItemId() == R.id.nav_settings) {
        AnalyticsTracker.getInstance().logEvent("SETTINGS_OPENED");
        activity.startActivity(new Intent(activity, ASettings.class));
        activity.finish();
      }
    }
    return true;
  }

  public void openDrawer() {
    drawerLayout.openDrawer(navigationView, true);
  }

  /**
   * The id must exist in the drawer menu, since findItem returns null for an unknown id.
   */
  public void setCheckedItem(int menuItem) {
    navigationView.getMenu().findItem(menuItem).setChecked(true);
  }

  public void setup(Activity activity) {
    drawerLayout = activity.findViewById(R.id.drawer_layout);
    navigationView = activity.findViewById(R.id.nav_view);

    navigationView.setNavigationItemSelectedListener(
      item -> NavigationDrawerController.this.onNavigationItemSelected(activity, item));
  }

  public void closeDrawer() {
    drawerLayout.closeDrawers();
  }

  public boolean isDrawerOpen() {
    return drawerLayout.isDrawerOpen(navigationView);
  }
}
