/*
 * Shows a full-screen light box inside the shared base layout. onCreate inflates the light box
 * content into the stub, wires the navigation drawer, hides the toolbar and puts the window into
 * immersive mode. enableImmersive sets the immersive flags and installs a listener on the decor
 * view. Whenever the system bars reappear, that listener schedules the same flags again three
 * seconds later through rehideSystemUi, so the bars keep hiding themselves.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewStubCompat;

public class LightBoxActivity extends AppCompatActivity {
  /**
   * onBackPressed relies on this controller, so setup(this) in onCreate must run before back is
   * pressed.
   */
  private NavigationDrawerController navigationHelper = new NavigationDrawerController();

  /**
   * Static and takes any Window, so another screen can reuse the same immersive behaviour by
   * passing its own window.
   */
  public static void enableImmersive(Window window) {
    setImmersiveFlags(window);
    window
        .getDecorView()
        .setOnSystemUiVisibilityChangeListener(
            visibility -> onSystemUiVisibilityChanged(window, visibility));
  }

  private static void onSystemUiVisibilityChanged(Window window, int visibility) {
    // System bars came back: hide them again after a short delay
    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      // The Handler binds to the looper of the thread that runs the listener, and the delay is
      // 3000 ms.
      new Handler().postDelayed(() -> rehideSystemUi(window), 3000L);
    }
  }

  private static void setImmersiveFlags(Window window) {
    // The two LAYOUT flags lay the content out as if the bars were already hidden, so the view
    // does not jump when they show or hide.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
  }

  private static void rehideSystemUi(Window window) {
    setImmersiveFlags(window);
  }

  @Override
  public void onBackPressed() {
    // A back press with the drawer closed opens it instead of leaving. Only a back press while the
    // drawer is open reaches the default behaviour.
    if (!this.navigationHelper.isDrawerOpen()) {
      this.navigationHelper.openDrawer();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base);
    ViewStubCompat viewStubCompat = findViewById(R.id.layout_stub);
    viewStubCompat.setLayoutResource(R.layout.activity_light_box);
    viewStubCompat.inflate();
    this.navigationHelper.setup(this);
    this.navigationHelper.setCheckedItem(R.id.nav_light_box);
    // The toolbar is removed so the light area covers the whole screen.
    findViewById(R.id.toolbar).setVisibility(View.GONE);
    enableImmersive(getWindow());
    Toast.makeText(this, "Light box works best with full brightness and auto brightness disabled", Toast.LENGTH_LONG)
        .show();
  }
}
