/*
 * Receives the combined color matrix to draw, plus redraw requests.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.ColorMatrix;

public interface MatrixListener {
  void applyMatrix(ColorMatrix colorMatrix);
  void requestRedraw();
}
