/*
 * Lets camera code reach the texture a filtering view draws from, and switch that view's filter
 * off, without knowing the view's type.
 */
package dk.meltatec.colorNegativeViewer.render;

import android.graphics.SurfaceTexture;

/**
 * A view that shows the camera preview through a colour filter: it hands out the texture the
 * camera draws into and can drop its filter again.
 */
public interface ColorFilterListener {
    SurfaceTexture getSurfaceTexture();
    void clearColorFilter();
}
