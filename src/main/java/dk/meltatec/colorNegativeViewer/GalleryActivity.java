/*
 * Lists the saved photos in a two-column grid and opens a full-screen viewer on a tap, with an
 * overlay for edit, share and delete. The list images is shared by the adapter, the viewer and the
 * delete and undo handlers. selectImage keeps selectedPosition and currentPath in step with the
 * viewer, and the overlay buttons act on them. A delete takes the file out of the list at once,
 * but the file on disk is deleted only when the snackbar closes without Undo; Undo puts it back
 * into the list.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.facebook.common.util.UriUtil;
import com.google.android.material.snackbar.Snackbar;
import com.stfalcon.frescoimageviewer.ImageViewer;

import dk.meltatec.colorNegativeViewer.utils.GalleryListAdapter;
import dk.meltatec.colorNegativeViewer.utils.GridSpacingDecoration;
import dk.meltatec.colorNegativeViewer.utils.ImageActions;
import dk.meltatec.colorNegativeViewer.utils.ImageClickListener;
import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.ThumbnailProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class GalleryActivity extends AppCompatActivity implements ImageClickListener {
	private NavigationDrawerController navigator = new NavigationDrawerController();
	private RecyclerView recyclerView;
	private View contentView;
	private GalleryListAdapter adapter;
	private ImageViewer viewer;

	/**
	 * Stays null when listPhotos returns null; otherwise it is a modifiable copy, so delete and
	 * undo can change it.
	 */
	private ArrayList<File> images;

	/**
	 * Position and path of the image the viewer shows, both set by selectImage.
	 */
	private int selectedPosition;

	private String currentPath;

	private static String toUriString(File file) {
		return UriUtil.getUriForFile(file).toString();
	}

	private void onEditClicked(View view) {
		ImageActions.editImage(this, currentPath);
	}

	/**
	 * Puts the file back at the current selectedPosition and refreshes the grid; the file on disk
	 * was never touched.
	 */
	private void restoreImage(File file, View view) {
		images.add(selectedPosition, file);
		refreshAdapter();
	}

	private void onShareClicked(View view) {
		ImageActions.shareImage(this, currentPath);
	}

	private void onDeleteClicked(View view) {
		// The file is read before removal so the undo action and the dismiss callback keep a
		// reference to it.
		final File file = images.get(selectedPosition);

		images.remove(selectedPosition);
		refreshAdapter();
		viewer.onDismiss();

		Snackbar.make(contentView, "Photo was deleted", Snackbar.LENGTH_LONG)
				.setAction("Undo", v -> restoreImage(file, v))
				.addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						// DISMISS_EVENT_ACTION means Undo was pressed. A timeout, a swipe or a
						// replacing snackbar deletes the file from disk.
						if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
							ImageActions.deleteImage(file.getAbsolutePath());
					}
				})
				.show();
	}

	private void selectImage(int position) {
		File image = images.get(position);
		currentPath = image.getAbsolutePath();
		selectedPosition = position;
	}

	private void setupGallery() {
		recyclerView = findViewById(R.id.gallery_recycler_view);
		// Two columns, the same count given to the spacing decoration below.
		final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		final int padding = getResources().getDimensionPixelSize(R.dimen.gallery_divider);
		recyclerView.addItemDecoration(new GridSpacingDecoration(padding, 2));

		File[] files = PhotoFiles.listPhotos();

		// A null array leaves images null, and the adapter receives that null.
		if (files == null)
			images = null;
		else
			images = new ArrayList<>(Arrays.asList(files));

		adapter = new GalleryListAdapter(this, images, this);

		// The adapter and preloader are attached only when there is at least one photo; otherwise
		// the no-images view stays visible and the grid has no adapter.
		if (images != null && images.size() > 0) {
			findViewById(R.id.gallery_no_images).setVisibility(View.GONE);
			RecyclerViewPreloader<File> preloader = new ThumbnailProvider(this, images).createPreloader();
			recyclerView.addOnScrollListener(preloader);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * The adapter is handed the same list after every delete or undo.
	 */
	private void refreshAdapter() {
		adapter.updateFiles(images);
	}

	@Override
	public void onImageClick(File data, ImageView view, int position) {
		// The overlay is inflated with the dark theme on each tap, and its three buttons are
		// routed to the edit, share and delete handlers.
		final View overlayView = View.inflate(
				new ContextThemeWrapper(this, R.style.AppThemeDark),
				R.layout.gallery_item_overlay, null);

		overlayView.findViewById(R.id.deleteImageButton).setOnClickListener(v -> onDeleteClicked(v));
		overlayView.findViewById(R.id.shareImageButton).setOnClickListener(v -> onShareClicked(v));
		overlayView.findViewById(R.id.editImageButton).setOnClickListener(v -> onEditClicked(v));

		// The viewer pages through the same list. The formatter turns each File into a URI string,
		// and page changes call selectImage.
		viewer = new ImageViewer.Builder<>(this, images)
				.setFormatter(GalleryActivity::toUriString)
				.setStartPosition(position)
				.setImageChangeListener(this::selectImage)
				.setOverlayView(overlayView)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		ViewStubCompat stub = findViewById(R.id.layout_stub);
		stub.setLayoutResource(R.layout.activity_gallery);
		// inflate returns the inflated view, which is kept as the snackbar's anchor.
		this.contentView = stub.inflate();

		navigator.setup(this);
		navigator.setCheckedItem(R.id.nav_gallery);

		Toolbar menuBar = findViewById(R.id.toolbar);
		setSupportActionBar(menuBar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);

		setupGallery();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button opens the drawer instead of navigating up.
		if (id == android.R.id.home) {
			navigator.openDrawer();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
