/*
 * Runs as a JUnit test: it asks the package manager for the app's launch intent, loads the
 * activity class that intent names, and drives it through its lifecycle with Robolectric. It then
 * lays out the activity's decor view at a fixed phone size, draws it into a bitmap and writes that
 * bitmap as a PNG file.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host: the launch intent of
 * the package names the manifest's launcher activity, which is created, started and resumed. Its
 * window is then drawn into target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    // The application Robolectric builds from the app's manifest.
    Context context = RuntimeEnvironment.getApplication();
    // This is null when the manifest has no launcher activity, and the next line then fails with a
    // NullPointerException.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // If the named class is not an Activity, asSubclass throws a ClassCastException.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start, postCreate and resume, then makes the activity visible, so its
    // views exist before they are drawn.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    View window = activity.getWindow().getDecorView();
    // EXACTLY forces a 360 x 640 pixel screen whatever the content asks for; the measure and
    // layout steps must both come before draw, or the views would have no size.
    window.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 360, 640);
    // The bitmap has the same size as the layout, so the whole window fits.
    Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    // The path is relative to the working directory, and opening the stream fails if target does
    // not exist.
    File png = new File("target/start-screen.png");
    // The stream is closed even when compress throws.
    try (FileOutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Started " + launcher.getName() + ", screen written to " + png);
  }
}
