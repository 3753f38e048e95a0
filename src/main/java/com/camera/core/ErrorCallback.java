/*
 * Callback the camera calls with a failure code and detail text.
 */
package com.camera.core;

/**
 * Told when the camera fails; details holds text for a report to the developer.
 */
public interface ErrorCallback {
    void onError(CameraErrorCode code, String details);
}
