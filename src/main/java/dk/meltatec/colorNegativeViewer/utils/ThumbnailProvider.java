/*
 * Loads gallery thumbnails with Glide and feeds a RecyclerView preloader. The thumbnail size is
 * half the screen width and is used both for decoding and for the preload size, so preloaded and
 * displayed requests match and can share the cache. The static loader is also used directly by the
 * gallery adapter. The preloader asks for one file per adapter position through getPreloadItems.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;

import dk.meltatec.colorNegativeViewer.MainApplication;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ThumbnailProvider implements ListPreloader.PreloadModelProvider<File> {

    private Context context;
    private List<File> files;
    private RequestOptions requestOptions;

    public ThumbnailProvider(Context context, List<File> files) {
        this.context = context;
        this.files = files;
        this.requestOptions = buildRequestOptions();
    }

    /**
     * Half the screen width, truncated; for example a 1080 px wide screen gives 540 px square
     * thumbnails.
     */
    public static int getThumbnailSize() {
        return (int)(ScreenHelper.getScreenWidth(MainApplication.getAppContext()) / 2.0);
    }
    /**
     * Each call builds fresh request options. The thumbnail(0.125f) call first shows a copy at one
     * eighth of the target size, about 67 px for a 540 px thumbnail, until the full one loads.
     */
    public static RequestBuilder<Drawable> loadThumbnail(Context context, File file) {

        // Load image using Glide
        return Glide.with(context)
                .load(file)
                .apply(buildRequestOptions())
                .thumbnail(0.125f);
    }

    /**
     * Centre-crops to a square of the thumbnail size, caches the transformed result on disk, and
     * prefers RGB_565, which halves memory per pixel compared with ARGB_8888.
     */
    private static RequestOptions buildRequestOptions() {

        // Return request options for preloading and loading thumbnails
        return RequestOptions.centerCropTransform()
                .override(getThumbnailSize())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .format(DecodeFormat.PREFER_RGB_565);
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(File item) {
        return loadThumbnail(context, item);
    }

    @Override
    public List<File> getPreloadItems(int position) {

        // Fetch file at position
        File file = getFileAt(position);

        // Create list
        return file == null ? Collections.emptyList() : Collections.singletonList(file);
    }

    /**
     * Same square size as the override, so the preloaded and displayed requests match.
     */
    public FixedPreloadSizeProvider createSizeProvider() {
        int size = getThumbnailSize();
        return new FixedPreloadSizeProvider<>(size, size);
    }

    /**
     * Positions at or past the end yield null instead of an exception.
     */
    public File getFileAt(int position) {

        // Handle position out of range
        if (position >= files.size()) {
            return null;

        } else {
            return files.get(position);
        }
    }

    /**
     * Preloads up to 9 items ahead of the scroll position; the result must be added to the
     * RecyclerView as a scroll listener to have any effect.
     */
    public RecyclerViewPreloader<File> createPreloader() {
        return new RecyclerViewPreloader<>(Glide.with(context), this, createSizeProvider(), 9);
    }
}
