/*
 * Lets the user mark a four-corner crop over the current ImageSaver bitmap and applies a
 * perspective crop to it. onCreate reads whether the photo came from a file, wires the views and
 * waits for ImageSaver's load callback. On load, the stored crop quad in CalibrationState is reset
 * if it is missing or too large, a downscaled preview is posted to the frame, and the accept and
 * rotate buttons are wired. A global layout listener, added in onResume and removed in onPause,
 * hands the preview and quad to TransformationView once the preview has a drawable. Accept warps
 * the bitmap and stores it. File photos then go on to the correction screen; other photos are
 * committed and go to the view screen.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import dk.meltatec.colorNegativeViewer.cropping.CropQuad;
import dk.meltatec.colorNegativeViewer.cropping.TransformationView;
import dk.meltatec.colorNegativeViewer.utils.BitmapHelper;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;
import dk.meltatec.colorNegativeViewer.utils.settings.CalibrationState;

public class PhotoCropActivity extends AppCompatActivity
{
  private TransformationView transformationView;
  private ImageView previewImage;
  /**
   * A shared singleton, so the crop quad outlives this screen and is reused next time unless it is
   * reset.
   */
  private CalibrationState cropStore;
  /**
   * Divisor from full-bitmap size to preview size. It is set only by showScaledBitmap and stays
   * 0.0 until a preview has been drawn; showTransformation passes it to the crop quad.
   */
  private double scale;
  private boolean fromFile;
  private FrameLayout sourceFrame;
  /**
   * Kept in a field so onPause removes the same object that onResume added; a new method reference
   * would be a different listener.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private View rotateButton;
  private View acceptButton;

  private void showScaledBitmap(Bitmap bitmap)
  {
    int sourceFrameWidth = this.sourceFrame.getWidth();
    int sourceFrameHeight = this.sourceFrame.getHeight();
    // Does nothing while the frame is not yet laid out (size 0) or the bitmap is empty, leaving
    // any earlier preview in place.
    if ((bitmap != null) && (sourceFrameWidth > 0) && (sourceFrameHeight > 0) && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0))
    {
      this.scale = BitmapHelper.getScaleFactor(sourceFrameWidth, sourceFrameHeight, bitmap);
      // Dividing by the scale shrinks the bitmap, for example 4000 x 3000 at scale 4 becomes 1000
      // x 750. Passing false turns off filtering.
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / this.scale), (int)(bitmap.getHeight() / this.scale), false);
      this.previewImage.setImageBitmap(scaled);
    }
  }

  private void acceptCrop(View view)
  {
    CropQuad cropQuad = this.cropStore.getCropQuad();
    PointF topLeft = cropQuad.getTopLeft();
    PointF bottomLeft = cropQuad.getBottomLeft();
    PointF topRight = cropQuad.getTopRight();
    // Edge lengths come from the corner points. With topLeft (0,0), topRight (300,0) and
    // bottomLeft (0,400), the top edge is 300 and the left edge is 400. The sign of each
    // difference does not matter because it is squared.
    float leftDx = topLeft.x - bottomLeft.x;
    float leftDy = topLeft.y - bottomLeft.y;
    double leftLength = Math.sqrt(Math.pow(leftDx, 2.0D) + Math.pow(leftDy, 2.0D));
    float topDx = topLeft.x - topRight.x;
    float topDy = topLeft.y - topRight.y;
    double topLength = Math.sqrt(Math.pow(topDx, 2.0D) + Math.pow(topDy, 2.0D));
    ImageSaver imageSaver = ImageSaver.getInstance();
    // Output width is the top edge and height the left edge, both truncated to int; the right and
    // bottom edges do not affect the size.
    Bitmap bitmap = BitmapHelper.perspectiveCrop(imageSaver.getCurrentBitmap(), (int)topLength, (int)leftLength, cropQuad, null, null);
    imageSaver.setBitmap(bitmap);
    // File photos go on to colour correction uncommitted, while other photos are committed here
    // and shown straight away.
    if (this.fromFile)
    {
      startActivity(new Intent(this, PhotoCorrectionActivity.class));
    }
    else
    {
      imageSaver.commitEdits();
      startActivity(new Intent(this, PhotoViewActivity.class));
    }
    AnalyticsTracker.getInstance().logEvent("PICTURE_CROPPED");
    AppSettings.getInstance().markPhotoCropped();
    // Finishing after startActivity keeps back from returning to the crop screen.
    finish();
  }

  private void cancelCrop(View view)
  {
    // The buttons are null until a photo loads. Making them unclickable stops a later tap from
    // acting while the screen closes.
    if (this.rotateButton != null) {
      this.rotateButton.setClickable(false);
    }
    if (this.acceptButton != null) {
      this.acceptButton.setClickable(false);
    }
    finish();
  }

  private void rotateImage(View view)
  {
    // Points are flipped before the bitmap turns, and the preview is then rescaled from the
    // rotated bitmap.
    this.transformationView.flipPointsVertically();
    ImageSaver.getInstance().rotate(90);
    showScaledBitmap(ImageSaver.getInstance().getCurrentBitmap());
  }

  private void setupRotateButton()
  {
    this.rotateButton = findViewById(R.id.button_rotate_edit);
    this.rotateButton.setOnClickListener((view)->rotateImage(view));
  }

  private void initViews()
  {
    this.transformationView = findViewById(R.id.pathView);
    this.previewImage = findViewById(R.id.processed_image_preview);
    if (!this.fromFile) {
      // Only non-file photos already carry a colour matrix, so only they are previewed through it.
      this.previewImage.setColorFilter(new ColorMatrixColorFilter(ImageSaver.getInstance().getColorMatrix()));
    }
    this.sourceFrame = findViewById(R.id.sourceFrame);

    this.layoutListener =this::showTransformationIfReady;

    findViewById(R.id.button_cancel_edit).setOnClickListener(this::cancelCrop);
  }

  private void setupAcceptButton()
  {
    this.acceptButton = findViewById(R.id.button_accept_edit);
    this.acceptButton.setOnClickListener((view)->acceptCrop(view));
  }

  private void resetIfOutOfBounds()
  {
    CropQuad cropQuad = this.cropStore.getCropQuad();
    // File photos always start from the default square, ignoring any stored quad.
    if ((cropQuad == null) || (this.fromFile))
    {
      resetCropPoints();
    }
    else
    {
      Bitmap bitmap = ImageSaver.getInstance().getCurrentBitmap();
      // Only the spans of the edges are compared with the bitmap size, not where the corners lie.
      float widthBottom = cropQuad.getBottomRight().x - cropQuad.getBottomLeft().x;
      float widthTop = cropQuad.getTopRight().x - cropQuad.getTopLeft().x;
      float heightLeft = cropQuad.getBottomLeft().y - cropQuad.getTopLeft().y;
      float heightRight = cropQuad.getBottomRight().y - cropQuad.getTopRight().y;
      if ((widthBottom > bitmap.getWidth()) || (widthTop > bitmap.getWidth()) || (heightLeft > bitmap.getHeight()) || (heightRight > bitmap.getHeight())) {
        resetCropPoints();
      }
    }
  }

  // Places a centered square crop of half the bitmap width
  private void resetCropPoints()
  {
    Bitmap bitmap = ImageSaver.getInstance().getCurrentBitmap();
    // Width is halved with integer division before the float conversion. A 4000 x 3000 bitmap
    // gives a side of 2000, x from 1000 to 3000 and y from 500 to 2500. When the height is below
    // half the width, top is negative.
    float side = bitmap.getWidth() / 2;
    int left = bitmap.getWidth() / 4;
    int top = (int)(bitmap.getHeight() - side) / 2;
    int right = bitmap.getWidth() / 4 * 3;
    int bottom = (int)((bitmap.getHeight() - side) / 2.0F + side);
    PointF topLeft = new PointF(left, top);
    PointF topRight = new PointF(right, top);
    PointF bottomRight = new PointF(right, bottom);
    PointF bottomLeft = new PointF(left, bottom);
    // The constructor takes the corners in the order topLeft, topRight, bottomLeft, bottomRight,
    // not clockwise.
    CropQuad cropQuad = new CropQuad(topLeft, topRight, bottomLeft, bottomRight);
    this.cropStore.setCropQuad(cropQuad);
  }

  private void showTransformation()
  {
    // The scale is written into the stored quad on every layout pass that finds a drawable.
    this.cropStore.getCropQuad().setScale(this.scale);
    this.transformationView.setImageToProcess(this.previewImage);
    this.transformationView.setPoints(this.cropStore.getCropQuad());
    this.transformationView.setVisibility(View.VISIBLE);
  }

  private void showTransformationIfReady()
  {
    // Layout passes that run before the posted preview is set find no drawable and do nothing.
    if (this.previewImage.getDrawable() != null) {
      showTransformation();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_crop);

    String source = getIntent().getStringExtra("source");
    this.fromFile = ((source != null) && (source.equals("photoFromFile")));

    initViews();
    // Assigned before addLoadListener, so a load callback already finds the store.
    this.cropStore = CalibrationState.getInstance();
    ImageSaver.getInstance().addLoadListener(new ImageSaver.PhotoLoadListener()
    {
      @Override
      public void onPhotoLoaded()
      {
        PhotoCropActivity.this.resetIfOutOfBounds();
        Bitmap bitmap = ImageSaver.getInstance().getCurrentBitmap();
        // Posted to the frame, so it runs once the frame is laid out and has a size.
        PhotoCropActivity.this.sourceFrame.post(() -> PhotoCropActivity.this.showScaledBitmap(bitmap));

        // The buttons get handlers only after a photo has loaded; until then taps on them do
        // nothing.
        PhotoCropActivity.this.setupAcceptButton();
        PhotoCropActivity.this.setupRotateButton();
      }

      @Override
      public void onPhotoLoadFailed()
      {
        // A failed load simply closes the screen.
        PhotoCropActivity.this.finish();
      }});
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    this.sourceFrame.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Removes the layout listener that onResume added.
    this.sourceFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
  }
}
