/*
 * Copies a map of EXIF tag names and values into an existing JPEG on disk.
 */
package dk.meltatec.colorNegativeViewer.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.Map;

public class ExifWriter {

    /**
     * Writes the EXIF tags (tag name to value) into the JPEG file at path.
     */
    public static void write(Map<String, String> exifData, String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        for (Map.Entry<String, String> entry : exifData.entrySet()) {
            // Values are set in memory only; nothing reaches the file until saveAttributes runs.
            exif.setAttribute(entry.getKey(), entry.getValue());
        }
        // Rewrites the file in place; a failed write comes out as an IOException.
        exif.saveAttributes();
    }
}
