/*
 * Colour correction screen for the current bitmap held by ImageSaver. onCreate inflates the
 * content into the base layout, shows the bitmap, registers itself as the ColorMatrixController
 * listener, builds CalibrateUIDelegate and then asks the controller for a redraw. The controller
 * works through the callbacks here: requestRedraw hands it a margin-trimmed sample of the bitmap,
 * applyMatrix tints the preview and onMatrixChanged turns the calibration controls on.
 * openPhotoView commits the edits and moves on to PhotoViewActivity.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;

public class PhotoCorrectionActivity extends AppCompatActivity
    implements MatrixListener, MatrixUpdateListener
{
  private ImageView photoView;
  /**
   * Built in a field initializer with the activity itself, before onCreate has run.
   */
  private final ColorMatrixController colorMatrixController = new ColorMatrixController(this);
  /**
   * Stays null when onCreate finds no bitmap and finishes.
   */
  private CalibrateUIDelegate calibrateUIDelegate;
  private NavigationDrawerController navigationHelper = new NavigationDrawerController();

  /**
   * Reached only through onMatrixChanged, on the UI thread.
   */
  private void enableCalibrationControls()
  {
    this.calibrateUIDelegate.setCalibrationEnabled(true, false);
  }

  @Override
  public void applyMatrix(ColorMatrix colorMatrix)
  {
    // The filter recolours only at draw time and leaves the bitmap pixels untouched.
    this.photoView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
  }

  public void dismiss()
  {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base);
    ViewStubCompat stub = findViewById(R.id.layout_stub);
    stub.setLayoutResource(R.layout.activity_photo_correction);
    stub.inflate();
    this.navigationHelper.setup(this);
    this.navigationHelper.setCheckedItem(R.id.nav_image);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.photoView = findViewById(R.id.photo_view);
    Bitmap bitmap = ImageSaver.getInstance().getCurrentBitmap();
    // With no bitmap the screen finishes, and the else branch skips all controller setup.
    if (bitmap == null)
    {
      FirebaseCrashlytics.getInstance().recordException(new Throwable("Failed in decoding image."));
      Toast.makeText(this, "Could not decode image, please try again.", Toast.LENGTH_LONG).show();
      finish();
    }
    else
    {
      ImageSaver.showBitmap(bitmap, this.photoView);
      this.colorMatrixController.setListener(this);
      this.calibrateUIDelegate = new CalibrateUIDelegate(this, this.colorMatrixController);
      // Requested last, once the listener and the delegate exist to receive the controller's
      // callbacks.
      this.colorMatrixController.requestRedraw();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void openPhotoView()
  {
    // Edits are committed before PhotoViewActivity starts so that it shows them. finish keeps this
    // screen out of the back stack.
    ImageSaver.getInstance().commitEdits();
    startActivity(new Intent(this, PhotoViewActivity.class));
    finish();
  }

  @Override
  public void requestRedraw()
  {
    // The bitmap is re-read on every redraw and is assumed non-null here.
    Bitmap bitmap = ImageSaver.getInstance().getCurrentBitmap();
    int height = bitmap.getHeight();
    int width = bitmap.getWidth();
    // Trim a 3% margin from every edge
    int marginX = width / 100 * 3;
    int marginY = height / 100 * 3;
    // Integer division runs before the multiply. A 1000 x 750 bitmap gives margins of 30 and 21,
    // which leaves a 940 x 708 sample. Sides under 100 px get no margin.
    Bitmap sample = Bitmap.createBitmap(bitmap, marginX, marginY, width - 2 * marginX, height - 2 * marginY);
    this.colorMatrixController.setSourceBitmap(sample);
  }

  @Override
  public void onMatrixChanged()
  {
    // Matrix changes may arrive off the UI thread, and enableCalibrationControls touches views.
    runOnUiThread(this::enableCalibrationControls);
  }
}
