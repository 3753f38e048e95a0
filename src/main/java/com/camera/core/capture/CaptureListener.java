/*
 * Holds a nested callback that is told when the camera begins a capture.
 */
package com.camera.core.capture;

/**
 * Capture progress of the camera.
 */
public interface CaptureListener {

    interface Callback {
        void onCaptureStart();
    }
}
