/*
 * Callback that receives a captured picture as JPEG bytes, or the paths of saved files.
 */
package com.camera.core;

/**
 * Receives what the camera produced: a picture as JPEG bytes, or the paths of saved files.
 */
public interface ImageSaver {
    void onPictureTaken(byte[] jpeg);

    void onFilesSaved(String[] paths);
}
