package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e_2;

import dk.meltatec.colorNegativeViewer.MainApplication;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Supplies Glide loads and preload items for the gallery, one file per position.
 */
public class ThumbnailProvider implements e_2.a_2<File> {

    private Context context;
    private List<File> files;
    private com.bumptech.glide.g.f requestOptions;

    public ThumbnailProvider(Context context, List<File> files) {
        this.context = context;
        this.files = files;
        this.requestOptions = buildRequestOptions();
    }

    public static int getThumbnailSize() {
        // Half the screen width. The cast truncates, so both 1080 and 1081 give 540.
        return (int)(ScreenHelper.getScreenWidth(MainApplication.getAppContext()) / 2.0);
    }
    public static com.bumptech.glide.j<Drawable> loadThumbnail(Context context, File file) {

        // Load image using Glide
        return com.bumptech.glide.b_2.b(context)
                .a(file)
                .a(buildRequestOptions())
                .a(0.125f);
    }

    private static com.bumptech.glide.g.f buildRequestOptions() {

        // Return request options for preloading and loading thumbnails
        return com.bumptech.glide.g.f.a()
                .b(getThumbnailSize())
                .a(com.bumptech.glide.load.b.j.d)
                .a(com.bumptech.glide.load.b_2.PREFER_RGB_565);
    }

    @Override
    public com.bumptech.glide.j a(File item) {
        return loadThumbnail(context, item);
    }

    @Override
    public List<File> a(int position) {

        // Fetch file at position
        File file = getFileAt(position);

        // Create list
        return file == null ? Collections.emptyList() : Collections.singletonList(file);
    }

    public com.bumptech.glide.i.f createSizeProvider() {
        int size = getThumbnailSize();
        // Square, the same size as the displayed thumbnails.
        return new com.bumptech.glide.i.f<>(size, size);
    }

    public File getFileAt(int position) {

        // Handle position out of range
        if (position >= files.size()) {
            return null;

        } else {
            return files.get(position);
        }
    }

    public com.bumptech.glide.c.a.b_2<File> createPreloader() {
        return new com.bumptech.glide.c.a.b_2<>(com.bumptech.glide.b_2.b(context), this, createSizeProvider(), 9);
    }
}
