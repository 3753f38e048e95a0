/*
 * Wraps one MediaScannerConnection for one file. The constructor connects, the connected callback
 * starts the scan, and the completion callback disconnects and passes on the path.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

import dk.meltatec.colorNegativeViewer.MainApplication;

import java.io.File;

/**
 * Adds a saved JPEG to the media store and then tells the listener the file's path.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    public interface ScanListener {
        void onScanned(String path);
    }

    private final File file;
    private final ScanListener listener;
    private final MediaScannerConnection connection;

    public MediaScanner(File file, ScanListener listener) {
        this.file = file;
        this.listener = listener;
        this.connection = new MediaScannerConnection(MainApplication.getAppContext(), this);
        // Connecting in the constructor starts the work as soon as the object exists; each
        // instance scans one file once.
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // The type is given as JPEG rather than guessed from the file name.
        connection.scanFile(file.getAbsolutePath(), "image/jpeg");
    }

    /** Called on a background thread once the scan is over. */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnecting first releases the connection before the listener runs. The listener runs
        // on the scanner's thread, not on the UI thread.
        connection.disconnect();
        listener.onScanned(path);
    }
}
