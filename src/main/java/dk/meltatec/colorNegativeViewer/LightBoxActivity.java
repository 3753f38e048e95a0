package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;

public class LightBoxActivity extends AppCompatActivity {
  private NavigationDrawerController navigationHelper = new NavigationDrawerController();

  /**
   * Sets the immersive flags now and re-sets them whenever the system bars reappear, so the light
   * box stays fullscreen.
   */
  public static void enableImmersive(Window paramWindow) {
    setImmersiveFlags(paramWindow);
    paramWindow
        .getDecorView()
        .setOnSystemUiVisibilityChangeListener(
            paramVisibilityChangeListener -> onSystemUiVisibilityChanged(paramWindow, paramVisibilityChangeListener));
  }

  /**
   * Reacts only when the fullscreen flag has been cleared. Each reappearance posts its own re-hide
   * 3000 ms later.
   */
  private static void onSystemUiVisibilityChanged(Window paramWindow, int visibility) {
    // System bars came back: hide them again after a short delay
    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      new Handler().postDelayed(() -> rehideSystemUi(paramWindow), 3000L);
    }
  }

  private static void setImmersiveFlags(Window paramWindow) {
    // Fullscreen, immersive sticky, stable layout and low profile
    paramWindow.getDecorView().setSystemUiVisibility(5381);
  }

  private static void rehideSystemUi(Window paramWindow) {
    setImmersiveFlags(paramWindow);
  }

  @Override
  public void onBackPressed() {
    // Back first opens the navigation drawer. Only a back press while the drawer is open leaves
    // the activity.
    if (!this.navigationHelper.isDrawerOpen()) {
      this.navigationHelper.openDrawer();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_base);
    ViewStubCompat viewStubCompat = (ViewStubCompat) findViewById(R.id.layout_stub);
    viewStubCompat.setLayoutResource(R.layout.activity_light_box);
    viewStubCompat.inflate();
    this.navigationHelper.setup(this);
    this.navigationHelper.setCheckedItem(R.id.nav_light_box);
    ((Toolbar) findViewById(R.id.toolbar)).setVisibility(View.GONE);
    // Runs after the toolbar is hidden and the layout is set, so the first immersive pass covers
    // the final layout.
    enableImmersive(getWindow());
    Toast.makeText(this, "Light box works best with full brightness and auto brightness disabled", Toast.LENGTH_LONG)
        .show();
  }
}
