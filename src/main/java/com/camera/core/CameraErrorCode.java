/*
 * Names the one camera failure reported: a session that could not be configured.
 */
package com.camera.core;

/**
 * Why the camera could not be used, as reported to an {@link ErrorCallback}.
 */
public enum CameraErrorCode {
    CAMERA_SESSION_CONFIGURATION_FAILED
}
