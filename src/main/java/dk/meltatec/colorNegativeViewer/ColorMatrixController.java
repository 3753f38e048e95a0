/*
 * Builds the color matrix for the negative image from a histogram-derived source matrix, a white
 * balance temperature matrix, a base matrix and optional inversion. It sends the result to the
 * MatrixListener and ImageSaver, then notifies an optional update listener. Nothing is applied
 * until setSourceBitmap supplies a source matrix. The dirty flag records that a matrix has been
 * applied since the last clearFilter.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import dk.meltatec.colorNegativeViewer.render.ColorFilterListener;
import dk.meltatec.colorNegativeViewer.utils.ColorMatrixFactory;
import dk.meltatec.colorNegativeViewer.utils.HistogramCalculator;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;

class ColorMatrixController {

  private final MatrixListener matrixListener;
  /**
   * Default white balance in kelvin; startCalibration also resets to this value.
   */
  private int temperature = 10000;
  private ColorMatrix sourceMatrix;
  private ColorMatrix temperatureMatrix;
  private boolean dirty;
  private MatrixUpdateListener listener;
  private boolean inverted = false;

  ColorMatrixController(MatrixListener matrixListener) {
    this.matrixListener = matrixListener;
  }

  private void notifyListener() {
    if (this.listener != null) {
      this.listener.onMatrixChanged();
    }
  }

  /**
   * Only stores the value; updateTemperatureMatrix or setSourceBitmap must run for it to take
   * effect.
   */
  public void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public void setSourceBitmap(Bitmap bitmap) {
    // Recomputes both matrices from the new bitmap and the current temperature, then applies them
    // right away.
    sourceMatrix = ColorMatrixFactory.createSourceMatrix(HistogramCalculator.computeHistogram(bitmap, 0.4));
    temperatureMatrix = ColorMatrixFactory.createTemperatureMatrix(temperature);
    applyColorMatrix();
  }

  void clearFilter(ColorFilterListener destination) {
    if (destination != null) {
      destination.clearColorFilter();
    }
    // Cleared even when no destination is given, so isDirty reports false until the next apply.
    dirty = false;
  }

  void setListener(MatrixUpdateListener listener) {
    this.listener = listener;
  }

  public void setInverted(boolean isInverted) {
    this.inverted = isInverted;
  }

  boolean isDirty() {
    return dirty;
  }

  void requestRedraw() {
    this.matrixListener.requestRedraw();
  }

  void updateTemperatureMatrix() {
    temperatureMatrix = ColorMatrixFactory.createTemperatureMatrix(temperature);
    applyColorMatrix();
  }

  /**
   * Re-apply the color matrix to update the image.
   * This is used for example when inverting the image.
   */
  void refresh() {
    applyColorMatrix();
  }

  /**
   * setConcat(a, b) yields a × b, so each pixel passes through the source matrix first, then
   * temperature, then base, then inversion when set.
   */
  void applyColorMatrix() {
    final ColorMatrix finalMatrix = new ColorMatrix();

    // Before setSourceBitmap, both matrices are null, so refresh and inversion changes apply
    // nothing and dirty stays false.
    if (sourceMatrix != null && temperatureMatrix != null) {
      finalMatrix.setConcat(temperatureMatrix, sourceMatrix);
      finalMatrix.setConcat(ColorMatrixFactory.createBaseMatrix(), finalMatrix);

      if (inverted) {
        finalMatrix.setConcat(ColorMatrixFactory.createInvertMatrix(), finalMatrix);
      }

      matrixListener.applyMatrix(finalMatrix);
      ImageSaver.getInstance().setColorMatrix(finalMatrix);
      dirty = true;
      notifyListener();
    }
  }

  public boolean isInverted() {
    return inverted;
  }

  public int getTemperature() {
    return temperature;
  }
}
