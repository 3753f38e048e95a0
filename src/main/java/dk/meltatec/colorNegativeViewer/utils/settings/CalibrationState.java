/*
 * Holds a lazily created process-wide singleton with two plain fields. Nothing is persisted, so
 * both fields are back to false and null when the process starts again.
 */
package dk.meltatec.colorNegativeViewer.utils.settings;

import dk.meltatec.colorNegativeViewer.cropping.CropQuad;

/**
 * State shared between the screens while the app runs: whether a calibration is active and the
 * crop quad that the crop screen used last.
 */
public class CalibrationState {
  private static CalibrationState instance;
  private boolean active;
  /**
   * Null until the crop screen sets one; callers of getCropQuad must handle null.
   */
  private CropQuad cropQuad;

  public static synchronized CalibrationState getInstance() {
    if (instance == null) {
      instance = new CalibrationState();
    }
    return instance;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public CropQuad getCropQuad() {
    return cropQuad;
  }

  public void setCropQuad(CropQuad cropQuad) {
    this.cropQuad = cropQuad;
  }
}
