/*
 * Saves the current edited photo when an intent arrives, reading its path, bitmap, colour matrix
 * and EXIF map from the ImageSaver singleton. A SaveTask runs on the service's worker thread in a
 * fixed order: it applies the colour matrix to a copy, draws the watermark unless removal is
 * enabled, and writes a quality-95 JPEG over the file. It then writes EXIF, logs analytics and
 * starts a media scan. The scan's callback, onImageSaved, stores the saved path and sends a local
 * broadcast. Each stage is timed with PerfTracer.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.drawable.DrawableCompat;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.ExifWriter;
import dk.meltatec.colorNegativeViewer.utils.MediaScanner;
import dk.meltatec.colorNegativeViewer.utils.PerfTracer;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Saves the edited photo with its colour matrix applied, plus a watermark for users without the
 * watermark removal, as a JPEG at the photo's path.
 */
public class PhotoSaverService extends IntentService {

    public PhotoSaverService(String name) {
        super(name);
    }
    public PhotoSaverService() {
        super("PhotoSaverService");
    }

    /**
     * @param width Width (in pixels) of the watermark
     */
    public static Bitmap createWatermark(Context context, double width) {

        Bitmap result;

        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.watermark)).mutate();
        // Height keeps the drawable's aspect ratio; for a 300x100 drawable at width 400 it is
        // 133.33, truncated to 133 when cast below.
        double height = drawable.getIntrinsicHeight() * (width / drawable.getIntrinsicWidth());

        result = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ImageSaver session = ImageSaver.getInstance();
        String path = session.getPhotoPath();

        // Without a path there is nothing to write, so no task runs and no broadcast is sent.
        if (path == null) {
            return;
        }

        Bitmap bitmap = session.getCurrentBitmap();
        ColorMatrix colorMatrix = session.getColorMatrix();
        Map<String, String> exifData = session.getExifData();

        SaveTask task = new SaveTask(bitmap, new File(path), colorMatrix, exifData);
        // Runs synchronously on the IntentService worker thread, so queued save requests are
        // handled one after another.
        task.run();
    }

    /**
     * Invoked once the media scan of the written file completes; listeners for this action learn
     * the path through ImageSaver rather than the intent.
     */
    public void onImageSaved (String file) {
        Log.d("PhotoSaverService", "Image was saved: "+file);
        ImageSaver.getInstance().setSavedPath(file);

        Intent intent = new Intent("dk.meltatec.colorNegativeViewer.BROADCAST_IMAGE_SAVED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void drawWatermark (Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        // Integer division makes the watermark one third of the photo width, e.g. 1000 px for a
        // 3000 px wide photo.
        Bitmap watermark = createWatermark(MainApplication.getAppContext(), bitmapWidth/3);
        // The icon is a square as tall as the watermark and is drawn at the same corner, covering
        // the watermark's left end.
        Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon), watermark.getHeight(), watermark.getHeight(), false);

        // Places the watermark 15 px in from the bottom and right edges; for a 3000x2000 photo
        // with a 1000x333 watermark, left is 1985 and top is 1652.
        float top = bitmap.getHeight() - watermark.getHeight() - 15;
        float left = bitmap.getWidth() - bitmapWidth/3 - 15;
        canvas.drawBitmap(watermark, left , top, null);
        canvas.drawBitmap(icon, left , top, null);

    }

    private class SaveTask implements Runnable {
        private final Bitmap sourceBitmap;
        private final File targetFile;
        private final ColorMatrix colorMatrix;
        private Map<String,String> exifData;

        SaveTask(Bitmap sourceBitmap, File targetFile, ColorMatrix colorMatrix, Map<String, String> exifData) {
            this.sourceBitmap = sourceBitmap;
            this.targetFile = targetFile;
            this.colorMatrix = colorMatrix;
            this.exifData = exifData;
        }

        @Override
        public void run() {

            PerfTracer tracer = PerfTracer.getInstance();

            tracer.start("ApplyColorMatrix");
            // The watermark is drawn after the colour matrix, so the matrix never tints it.
            Bitmap bitmap = applyColorMatrix();
            tracer.stop("ApplyColorMatrix");

            tracer.start("ApplyWaterMark");
            applyWatermark(bitmap);
            tracer.stop("ApplyWaterMark");

            tracer.start("saveFile");
            saveBitmap(bitmap);
            tracer.stop("saveFile");

            Log.d("PhotoSaverService",tracer.toString());
        }

        private void saveBitmap(Bitmap bitmap) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressing to memory first keeps the file open only for the raw write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] byteArray = stream.toByteArray();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The false argument truncates any existing file at the photo path instead of
            // appending.
            try (FileOutputStream out = new FileOutputStream(targetFile, false)) {
                out.write(byteArray);
                out.flush();
                // Syncing forces the bytes to disk before ExifWriter reopens the file by path and
                // before the scanner reads it.
                out.getFD().sync();

                ExifWriter.write(exifData,targetFile.getAbsolutePath());
                AnalyticsTracker.logPictureSaved(width, height);
                new MediaScanner(targetFile, PhotoSaverService.this::onImageSaved);
            }
            catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // No scan is started on failure, so no callback follows; the saving flag is
                // cleared here instead.
                ImageSaver.getInstance().setSaving(false);
            }
        }

        private void applyWatermark(Bitmap bitmap) {
            if (AppSettings.getInstance().isWatermarkRemoved() == false){
                drawWatermark(bitmap);
                // The result bitmap is only updated when a watermark was drawn.
                ImageSaver.getInstance().setResultBitmap(bitmap);
            }
        }

        private Bitmap applyColorMatrix() {
            // A mutable copy is needed because a Canvas can only draw into a mutable bitmap; the
            // source stays unchanged.
            Bitmap bitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

            Paint paint = new Paint();
            if (colorMatrix != null) {
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(sourceBitmap,0,0, paint);
            return bitmap;
        }
    }
}
