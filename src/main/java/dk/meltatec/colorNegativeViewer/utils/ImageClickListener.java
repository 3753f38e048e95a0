/*
 * Callback that GalleryListAdapter calls when a thumbnail is tapped.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.widget.ImageView;

import java.io.File;

public interface ImageClickListener {
    /**
     * Receives the tapped file, the ImageView that shows it, and its adapter position.
     */
    void onImageClick(File file, ImageView imageView, int position);
}
