/*
 * Callback told when focus becomes locked or goes back to automatic.
 */
package com.camera.preview;

/**
 * Told whether the camera holds focus at a tapped point (locked) or focuses by itself (unlocked).
 */
public interface FocusStateListener {
    void onFocusLocked();

    void onFocusUnlocked();
}
