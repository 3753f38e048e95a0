/*
 * Callback fired after ColorMatrixController applies a new combined matrix.
 */
package dk.meltatec.colorNegativeViewer;

public interface MatrixUpdateListener {
  void onMatrixChanged();
}
