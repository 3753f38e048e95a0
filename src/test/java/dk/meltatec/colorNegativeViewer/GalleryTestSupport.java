/*
 * Shared static helpers for the Robolectric tests. They register an empty media content provider,
 * search captured FirebaseAnalytics logs for a text, and advance the main looper one second so the
 * billing answer arrives. They also make solid-colour bitmaps and small JPEG files with a set
 * modification time, and compare colours channel by channel within a tolerance. Only
 * installMediaProvider and letStoreAnswer change Robolectric's environment; the others keep no
 * state.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the save, photo view, gallery and purchase tests. */
final class GalleryTestSupport {
    private GalleryTestSupport() {
    }

    /** The device's media provider, which MediaScannerConnection needs to scan a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every operation answers with null or 0 and stores nothing; only the provider's
         * registration matters.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void installMediaProvider() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    static boolean analyticsLogged(String text) {
        // Substring match over every message of the tag, so a text also matches longer messages
        // that contain it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Lets the billing stand-in answer (it answers after a short delay). */
    static void letStoreAnswer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File writeJpeg(File file, int color, long modified) throws IOException {
        // The mkdirs result is ignored because the folder may already exist; a real failure shows
        // up when the stream is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 x 8 solid image at quality 90. After JPEG coding its decoded colour may differ
            // a little from the input.
            solid(8, 8, color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Asserted because callers sort files by this time, and a silently ignored timestamp would
        // break that order.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    static void assertColor(int expected, int actual, int tolerance) {
        // Alpha is ignored, and each of red, green and blue must lie within tolerance. For
        // example, expected FF0000 and actual F80805 differ by 7, 8 and 5, so the check passes at
        // tolerance 8 and fails at 7.
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int c = 0; c < 3; c++) {
            // Masking to 24 bits makes %06X print the RGB part only, without alpha.
            assertTrue(String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
                    Math.abs(e[c] - a[c]) <= tolerance);
        }
    }
}
