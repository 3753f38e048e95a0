/*
 * Holds the one photo that all screens share, with its state guarded by this object's lock. A
 * load, from setJpeg or from loadPicture's background thread, ends in onLoaded. onLoaded replaces
 * the bitmap and the EXIF, forgets the saved path and result, and tells the waiting load listeners
 * once. Edits through setBitmap or rotate, and a new result through setResultBitmap, tell the
 * change listeners instead. commitEdits fixes the target path, marks the save as running and
 * starts PhotoSaverService; setSavedPath ends the save. Listeners are always called outside the
 * lock, from copies of their lists.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import dk.meltatec.colorNegativeViewer.MainApplication;
import dk.meltatec.colorNegativeViewer.PhotoSaverService;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The photo being edited: its bitmap (from the camera's JPEG bytes or from a picked file), the
 * colour matrix it is shown and saved through, the path it is saved to and the watermarked result
 * of the last save. A picked file is only read: commitEdits saves into a new file of the photo
 * folder, and later commits of the same photo overwrite that file.
 */
public class ImageSaver {

    private static final String TAG = "ImageSaver";

    /** Larger bitmaps are shown as a scaled copy, since a view cannot draw them. */
    private static final int MAX_SHOWN_SIZE = 4096;

    /** EXIF tags of the source picture that the saved JPEG keeps. */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH};

    /**
     * A load listener hears one result and is then dropped, so a screen must add itself again to
     * hear a later load.
     */
    public interface PhotoLoadListener {
        void onPhotoLoaded();
        void onPhotoLoadFailed();
    }

    /**
     * A change listener hears every later change of the bitmap or of the saved result until it is
     * removed; adding the same listener twice keeps one entry.
     */
    public interface PhotoChangeListener {
        void onPhotoChanged();
    }

    /**
     * The state is NONE until the first load. FAILED keeps the previous bitmap but makes new load
     * listeners hear a failure.
     */
    private enum LoadState { NONE, LOADING, LOADED, FAILED }

    /**
     * Created by the first getInstance call and kept for the life of the process, so every screen
     * sees the same photo.
     */
    private static ImageSaver instance;

    private final List<PhotoLoadListener> loadListeners = new ArrayList<>();
    private final List<PhotoChangeListener> changeListeners = new ArrayList<>();

    private LoadState loadState = LoadState.NONE;
    /**
     * Replaced as a whole by loads, setBitmap and rotate.
     */
    private Bitmap currentBitmap;
    /**
     * Set to null whenever currentBitmap changes, because the saved result then no longer matches
     * the photo.
     */
    private Bitmap previewBitmap;
    /**
     * A private copy is kept both on set and on get, so a caller who later changes its own
     * ColorMatrix does not change this one.
     */
    private ColorMatrix colorMatrix = new ColorMatrix();
    /**
     * Holds only those EXIF_TAGS that the source had; it is empty for a source without EXIF or
     * when the read fails.
     */
    private Map<String, String> exifData = new HashMap<>();
    private String photoPath;
    /**
     * Set by commitEdits and cleared by setSavedPath or setSaving(false).
     */
    private boolean saving;

    /**
     * Synchronized, so two threads making the first call cannot create two instances.
     */
    public static synchronized ImageSaver getInstance() {
        if (instance == null) {
            instance = new ImageSaver();
        }
        return instance;
    }

    /** A picture taken by the camera, as JPEG bytes. */
    public void setJpeg(byte[] jpeg) {
        // Null or undecodable bytes lead to a failed load, and the old photo is kept.
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // EXIF is read only when the bytes decoded, from a fresh stream over the same array.
        Map<String, String> exif = bitmap == null ? new HashMap<>() : readExif(new ByteArrayInputStream(jpeg));
        onLoaded(bitmap, exif);
    }

    /**
     * A picture picked by the user. It is decoded off the UI thread; the load listeners hear the
     * result on the UI thread.
     */
    public void loadPicture(Context context, Uri uri) {
        // LOADING is set before the thread starts, so a load listener added right after this call
        // waits for the new result instead of hearing about the old photo.
        synchronized (this) {
            loadState = LoadState.LOADING;
        }
        // The application context outlives the calling screen, which may finish while the thread
        // is still reading.
        final Context appContext = context.getApplicationContext();
        // Posting to the main looper runs onLoaded and the listeners on the UI thread, whichever
        // thread called this method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            Map<String, String> exif = new HashMap<>();
            try {
                try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    // The URI is opened a second time because decodeStream has used up the first
                    // stream; EXIF is read from the start of the new one.
                    try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                        exif = readExif(in);
                    }
                }
            } catch (IOException | SecurityException e) {
                // A read error or a missing permission counts as a failed load: it is logged, and
                // the listeners hear the failure.
                Log.e(TAG, "Could not read picture " + uri, e);
                bitmap = null;
            }
            final Bitmap loaded = bitmap;
            final Map<String, String> loadedExif = exif;
            mainHandler.post(() -> onLoaded(loaded, loadedExif));
        }, "PictureLoader").start();
    }

    /**
     * An unreadable header gives an empty map instead of an exception.
     */
    private static Map<String, String> readExif(InputStream in) {
        Map<String, String> exif = new HashMap<>();
        try {
            ExifInterface exifInterface = new ExifInterface(in);
            for (String tag : EXIF_TAGS) {
                String value = exifInterface.getAttribute(tag);
                if (value != null) {
                    exif.put(tag, value);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "No EXIF data read", e);
        }
        return exif;
    }

    /** A new photo replaces the old one: it has no saved file and no saved result yet. */
    private void onLoaded(Bitmap bitmap, Map<String, String> exif) {
        List<PhotoLoadListener> listeners;
        synchronized (this) {
            // A failed load changes only the state, so the previous photo, path and result stay as
            // they were.
            if (bitmap != null) {
                currentBitmap = bitmap;
                previewBitmap = null;
                exifData = exif;
                // Clearing the path makes the next commitEdits pick a new file, so a new photo
                // never overwrites the previous photo's file.
                photoPath = null;
                loadState = LoadState.LOADED;
            } else {
                loadState = LoadState.FAILED;
            }
            // The waiting listeners are copied and cleared under the lock and called outside it,
            // so a listener may call back into this object, or even add itself again, without a
            // deadlock or a list that changes while it is being read.
            listeners = new ArrayList<>(loadListeners);
            loadListeners.clear();
        }
        for (PhotoLoadListener listener : listeners) {
            notifyLoadListener(listener, bitmap != null);
        }
    }

    private static void notifyLoadListener(PhotoLoadListener listener, boolean loaded) {
        if (loaded) {
            listener.onPhotoLoaded();
        } else {
            listener.onPhotoLoadFailed();
        }
    }

    /**
     * Each listener hears one load result: the current one when no load is running, otherwise the
     * result of the running load.
     */
    public void addLoadListener(PhotoLoadListener listener) {
        boolean loaded;
        synchronized (this) {
            // During a load the listener is stored; onLoaded then calls it and drops it.
            if (loadState == LoadState.LOADING) {
                loadListeners.add(listener);
                return;
            }
            // NONE and FAILED both report failure, and so does LOADED with a null bitmap, which
            // setBitmap(null) can leave behind.
            loaded = loadState == LoadState.LOADED && currentBitmap != null;
        }
        notifyLoadListener(listener, loaded);
    }

    public synchronized void addChangeListener(PhotoChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public synchronized void removeChangeListener(PhotoChangeListener listener) {
        changeListeners.remove(listener);
    }

    private void notifyChanged() {
        List<PhotoChangeListener> listeners;
        synchronized (this) {
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may remove itself while it is being told.
            listeners = new ArrayList<>(changeListeners);
        }
        for (PhotoChangeListener listener : listeners) {
            listener.onPhotoChanged();
        }
    }

    public synchronized Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    /** An edited version of the photo (e.g. cropped); an earlier saved result no longer shows it. */
    public void setBitmap(Bitmap bitmap) {
        synchronized (this) {
            currentBitmap = bitmap;
            previewBitmap = null;
            // Setting LOADED lets a listener added later hear success even when the last load had
            // failed.
            loadState = LoadState.LOADED;
        }
        notifyChanged();
    }

    /** Turns the photo clockwise by the given degrees. */
    public void rotate(int degrees) {
        Bitmap source = getCurrentBitmap();
        // Does nothing while there is no photo.
        if (source == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Example: 90 degrees turns a 4000x3000 bitmap into a 3000x4000 one, because createBitmap
        // sizes the result to the rotated bounds; filtering smooths angles that are not multiples
        // of 90.
        setBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true));
    }

    public synchronized ColorMatrix getColorMatrix() {
        // A copy, so the caller may change it freely.
        return new ColorMatrix(colorMatrix);
    }

    public synchronized void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = new ColorMatrix(colorMatrix);
    }

    public synchronized Map<String, String> getExifData() {
        // This returns the map itself, not a copy; onLoaded replaces the map as a whole instead of
        // changing it.
        return exifData;
    }

    /** The watermarked result of the last save, or null when there is none. */
    public synchronized Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setResultBitmap(Bitmap bitmap) {
        synchronized (this) {
            previewBitmap = bitmap;
        }
        // The change listeners are told even when the bitmap is null.
        notifyChanged();
    }

    /** The file the photo is (or is being) saved to; null before the first commit. */
    public synchronized String getPhotoPath() {
        return photoPath;
    }

    /** Called by PhotoSaverService when the file is written: the save is over. */
    public synchronized void setSavedPath(String path) {
        photoPath = path;
        saving = false;
    }

    public synchronized boolean isSaving() {
        return saving;
    }

    public synchronized void setSaving(boolean saving) {
        // Ends or marks the saving state without touching the path.
        this.saving = saving;
    }

    /**
     * Saves the photo through PhotoSaverService: the first commit of a photo picks a new file in
     * the photo folder, later ones overwrite it.
     */
    public void commitEdits() {
        Context context = MainApplication.getAppContext();
        synchronized (this) {
            // Without a photo nothing is saved, and the saving flag stays as it was.
            if (currentBitmap == null) {
                return;
            }
            if (photoPath == null) {
                File folder = PhotoFiles.getPhotoFolder();
                // A folder that cannot be created is only logged; the path is still set and the
                // service still starts.
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    Log.w(TAG, "Could not create " + folder);
                }
                // Locale.US keeps the digits ASCII on every device, and the milliseconds keep
                // apart two first commits made in the same second.
                String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
                photoPath = new File(folder, "IMG_" + name + ".jpg").getAbsolutePath();
            }
            // The flag is set before the service starts, so isSaving is already true when this
            // method returns.
            saving = true;
        }
        // The intent carries no photo or path; both are held in this object.
        context.startService(new Intent(context, PhotoSaverService.class));
    }

    /** Once the watermark removal is held, the watermarked result is no longer shown. */
    public void refreshWatermarkState() {
        synchronized (this) {
            // When the removal is not held, the result stays, but the listeners are still told.
            if (AppSettings.getInstance().isWatermarkRemoved()) {
                previewBitmap = null;
            }
        }
        notifyChanged();
    }

    /** Shows the bitmap, scaled down when it is larger than a view can draw. */
    public static void showBitmap(Bitmap bitmap, ImageView imageView) {
        // Example: a 6000x4000 bitmap is larger than 4096 and is shrunk by the factor BitmapHelper
        // returns; a 4096x4096 bitmap is shown as it is, because the test is strictly greater
        // than.
        if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_SHOWN_SIZE) {
            double scale = BitmapHelper.getScaleFactor(MAX_SHOWN_SIZE, MAX_SHOWN_SIZE, bitmap);
            // Both sides are divided by the same factor and truncated, so the shape is kept; the
            // stored bitmap itself is not changed.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
                    (int) (bitmap.getHeight() / scale), true);
        }
        imageView.setImageBitmap(bitmap);
    }
}
