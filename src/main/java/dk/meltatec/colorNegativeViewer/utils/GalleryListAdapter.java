package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.meltatec.colorNegativeViewer.R;

import java.io.File;
import java.util.List;

public class GalleryListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<File> files;
    private ImageClickListener listener;
    private int thumbnailSize;

    public GalleryListAdapter(Context context, List<File> files, ImageClickListener listener) {
        this.listener = listener;
        setHasStableIds(true);
        this.context = context;
        this.files = files;
        this.thumbnailSize = ThumbnailProvider.getThumbnailSize();
    }

    /**
     * listener is called without a null check, so it must be set.
     */
    private void notifyImageClicked(File file, ImageViewHolder imageViewHolder, int position) {

        // Log
        Log.d("GalleryListAdapter", "Image pressed: " + file.getName());

        // Notify listener
        listener.onImageClick(file, imageViewHolder.imageView, position);
    }

    private void handleItemClick(final File file, final ImageViewHolder imageViewHolder, final int position, View v) {
        notifyImageClicked(file, imageViewHolder, position);
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {

        // Inflate view from XML
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_item, null);

        // Create viewholder from view
        ImageViewHolder viewHolder = new ImageViewHolder(itemView);

        // Return image view holder
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Fetch viewHolder
        final ImageViewHolder imageViewHolder = (ImageViewHolder)viewHolder;
        bindImage(imageViewHolder, position);
    }

    /**
     * The position is captured in the click listener when the item is bound. The file name becomes
     * the transition name, so names must differ within the list for the shared image to be found.
     */
    public void bindImage(ImageViewHolder imageViewHolder, final int position) {

        // Fetch file at position
        File file = files.get(position);

        // Set transitionname on viewholder
        ViewCompat.setTransitionName(imageViewHolder.imageView, file.getName());

        // Remove background
        imageViewHolder.imageView.setBackground(null);

        // Load thumbnail to imageview
        ThumbnailProvider.loadThumbnail(context, file).into(imageViewHolder.imageView);

        // Attach click listener
        imageViewHolder.imageView.setOnClickListener((View v) -> handleItemClick(file, imageViewHolder, position, v));
    }

    public void updateFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {

        // we have to implement the getItemId() method because we use StableIds
        // We use the hashCode as stable ID, which should be different for each item since the file path is unique
        if (files == null || files.size() == 0) {
            // -1 for a null or empty list.
            return -1L;
        }
        // File.hashCode depends on the path, so a file keeps its id across updateFiles calls.
        return files.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create viewHolder
        return createImageViewHolder(parent, viewType);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View view) {
            super(view);

            // Fetch views
            imageView = view.findViewById(R.id.gallery_imageview);

            // Set image size
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Every thumbnail is square and half the screen width, e.g. 540 px on a 1080 px
            // screen.
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
        }
    }

}
