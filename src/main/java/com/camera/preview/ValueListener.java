/*
 * Callback told each new zoom scale or ISO value of the preview.
 */
package com.camera.preview;

/**
 * Told when the zoom scale or the sensitivity (ISO) of the live preview changes.
 */
public interface ValueListener {
    void onZoomChanged(float zoomScale);

    void onIsoChanged(int sensitivity);
}
