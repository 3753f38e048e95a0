/*
 * Tests GalleryActivity against small JPEG files written into the photo folder with chosen
 * modification times. The list must show them newest first in a two-column grid, with each item id
 * equal to its File's hashCode. Deleting from the photo viewer dialog removes the item at once but
 * leaves the file on disk until the snackbar times out. Undo restores the item and keeps the file;
 * a timeout deletes the file and counts one deletion in AppSettings. An empty folder shows the
 * no-images view and leaves the list without an adapter.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static dk.meltatec.colorNegativeViewer.GalleryTestSupport.writeJpeg;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * The list is measured and laid out by hand at 480 x 800 so view holders are bound, because
     * findViewHolderForAdapterPosition gives null for unbound positions. The helper then taps the
     * thumbnail to open the viewer and deletes the photo. It idles 500 ms so the viewer has closed
     * before the final assertion.
     */
    private static void tapAndDelete(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gallery_imageview).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        viewer.findViewById(R.id.deleteImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(viewer.isShowing());
    }

    @Test
    public void newestFirstInTwoColumnsAndDeleteWithUndo() throws Exception {
        File folder = PhotoFiles.getPhotoFolder();
        // The times are 1, 3 and 2 million ms, written in a different order. The expected order
        // (new, mid, old) can therefore only come from the modification time, not from write order
        // or file name.
        File old = writeJpeg(new File(folder, "old.jpg"), Color.RED, 1_000_000L);
        File newest = writeJpeg(new File(folder, "new.jpg"), Color.BLUE, 3_000_000L);
        File middle = writeJpeg(new File(folder, "mid.jpg"), Color.GREEN, 2_000_000L);

        GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
        RecyclerView list = activity.findViewById(R.id.gallery_recycler_view);
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_no_images).getVisibility());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals(newest.hashCode(), adapter.getItemId(0));
        assertEquals(middle.hashCode(), adapter.getItemId(1));
        assertEquals(old.hashCode(), adapter.getItemId(2));

        // Delete from the viewer, then Undo: the photo is back and its file was never deleted.
        tapAndDelete(list, 1);
        assertEquals(2, adapter.getItemCount());
        activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Five seconds covers the snackbar's timeout, so a delete that Undo had not cancelled
        // would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, adapter.getItemCount());
        assertEquals(middle.hashCode(), adapter.getItemId(1));
        assertTrue(middle.exists());

        // Without Undo the file goes once the snackbar times out.
        tapAndDelete(list, 1);
        // Right after deleting, only the list has changed.
        assertTrue(middle.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(middle.exists());
        assertEquals(2, adapter.getItemCount());
        // The undone delete is not counted, so two deletes with one undo leave the counter at 1.
        assertEquals(1, AppSettings.getInstance().getPicturesDeleted());
    }

    @Test
    public void noPhotosShowsTheNoImagesView() {
        GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_no_images).getVisibility());
        assertNull(((RecyclerView) activity.findViewById(R.id.gallery_recycler_view)).getAdapter());
    }
}
