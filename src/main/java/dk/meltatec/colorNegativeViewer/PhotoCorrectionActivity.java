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

/**
 * Shows the current bitmap through the color matrix from ColorMatrixController. Matrix changes
 * arrive through onMatrixChanged and are applied on the UI thread.
 */
public class PhotoCorrectionActivity extends AppCompatActivity
    implements MatrixListener, MatrixUpdateListener
{
  private ImageView photoView;
  private final ColorMatrixController correctionPresenter = new ColorMatrixController(this);
  private CalibrateUIDelegate correctionController;
  private NavigationDrawerController navigationHelper = new NavigationDrawerController();

  private void applyCorrection()
  {
    this.correctionController.setCalibrationEnabled(true, false);
  }

  @Override
  public void applyMatrix(ColorMatrix paramColorMatrix)
  {
    this.photoView.setColorFilter(new ColorMatrixColorFilter(paramColorMatrix));
  }

  public void dismiss()
  {
    finish();
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_base);
    ViewStubCompat localViewStubCompat = (ViewStubCompat)findViewById(R.id.layout_stub);
    localViewStubCompat.setLayoutResource(R.layout.activity_photo_correction);
    localViewStubCompat.inflate();
    this.navigationHelper.setup(this);
    this.navigationHelper.setCheckedItem(R.id.nav_image);
    Toolbar localToolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(localToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.photoView = ((ImageView)findViewById(R.id.photo_view));
    Bitmap localBitmap = ImageSaver.getInstance().getCurrentBitmap();
    // With no bitmap, the failure is recorded and the user is told. The activity then finishes
    // without creating the correction delegate, so requestRedraw is never reached from here.
    if (localBitmap == null)
    {
      FirebaseCrashlytics.getInstance().recordException(new Throwable("Failed in decoding image."));
      Toast.makeText(this, "Could not decode image, please try again.", Toast.LENGTH_LONG).show();
      finish();
    }
    else
    {
      ImageSaver.showBitmap(localBitmap, this.photoView);
      // The listener is set before the delegate is built and before the first redraw, so the first
      // matrix change reaches this activity.
      this.correctionPresenter.setListener(this);
      this.correctionController = new CalibrateUIDelegate(this, this.correctionPresenter);
      this.correctionPresenter.requestRedraw();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == 16908332)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }

  public void openPhotoView()
  {
    // Edits are committed before PhotoViewActivity starts, because it reads the same ImageSaver
    // instance.
    ImageSaver.getInstance().commitEdits();
    startActivity(new Intent(this, PhotoViewActivity.class));
    finish();
  }

  @Override
  public void requestRedraw()
  {
    Bitmap localBitmap1 = ImageSaver.getInstance().getCurrentBitmap();
    int i = localBitmap1.getHeight();
    int j = localBitmap1.getWidth();
    // Trim a 3% margin from every edge
    int k = j / 100 * 3;
    int m = i / 100 * 3;
    // Integer division runs before the multiply. A 1000 x 750 bitmap gives k = 30 and m = 21,
    // which leaves a 940 x 708 sample. Sides under 100 px get no margin.
    Bitmap localBitmap2 = Bitmap.createBitmap(localBitmap1, k, m, j - 2 * k, i - 2 * m);
    this.correctionPresenter.setSourceBitmap(localBitmap2);
  }

  @Override
  public void onMatrixChanged()
  {
    // Matrix changes may arrive off the UI thread, and applyCorrection touches views.
    runOnUiThread(()->applyCorrection());
  }
}
