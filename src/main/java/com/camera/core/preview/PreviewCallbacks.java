package com.camera.core.preview;

import com.camera.preview.FocusStateListener;

/**
 * Events of the running preview.
 */
public interface PreviewCallbacks {

    /**
     * Hears the focus state of the preview, so it can be handed to the camera as its
     * {@link FocusStateListener}.
     */
    interface Callback extends FocusStateListener {
    }
}
