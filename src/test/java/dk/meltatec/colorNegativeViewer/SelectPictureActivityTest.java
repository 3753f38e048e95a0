/*
 * Tests picking a picture from another app and handing it to the crop screen.
 * SelectPictureActivity starts a content picker for a result as soon as it opens, and it finishes
 * on any answer. A successful pick starts PhotoCropActivity with a file source, which loads the
 * picture into ImageSaver in the background. The tests check the loaded pixels, that a commit
 * saves to a new file in the photo folder, that a cancelled pick starts nothing more, and that a
 * failed load closes the crop screen.
 */
package dk.meltatec.colorNegativeViewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static dk.meltatec.colorNegativeViewer.PhotoTestPictures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPictureActivityTest {

    /**
     * Writes the given bytes to a file of that name in the app's cache directory, replacing any
     * earlier content.
     */
    private static File file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void pickedPictureIsLoadedAndCropped() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        // A PNG keeps pixels exact, so the blue corner and the body colour can be compared without
        // tolerance once loaded.
        picture.setPixel(0, 0, Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File picked = file("picked.png", png.toByteArray());

        SelectPictureActivity activity = Robolectric.setupActivity(SelectPictureActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // The picker is started for a result as soon as the activity is set up.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the picker with a file URI to the PNG, as a chooser app would.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(activity.isFinishing());

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
        // The source extra tells the crop screen to load the picture that was picked.
        assertEquals("photoFromFile", crop.getStringExtra("source"));
        PhotoCropActivity cropActivity = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().get();
        ImageView preview = cropActivity.findViewById(R.id.processed_image_preview);
        // The picture loads in the background, so the test waits until the preview has a drawable
        // before reading ImageSaver.
        waitFor(() -> preview.getDrawable() != null);

        Bitmap loaded = ImageSaver.getInstance().getCurrentBitmap();
        assertEquals(40, loaded.getWidth());
        assertEquals(Color.BLUE, loaded.getPixel(0, 0));
        assertEquals(Color.rgb(200, 120, 40), loaded.getPixel(20, 15));
        // Saving goes to a new file of the photo folder, never over the picked file.
        ImageSaver.getInstance().commitEdits();
        // The commit picks a path in the photo folder, and the picked file's bytes stay identical.
        assertEquals(PhotoFiles.getPhotoFolder(), new File(ImageSaver.getInstance().getPhotoPath()).getParentFile());
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(picked.toPath())));
        // No service runs in this test to clear the saving flag that the commit set, so it is
        // reset on the shared ImageSaver here.
        ImageSaver.getInstance().setSaving(false);
    }

    @Test
    public void cancelledPickOpensNothing() {
        SelectPictureActivity activity = Robolectric.setupActivity(SelectPictureActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled pick returns no data intent at all.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // The picker is the only screen started.
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivity().getAction());
        // After the picker, no other activity was started.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void failedLoadClosesCropScreen() throws Exception {
        File notAPicture = file("notes.txt", "no picture".getBytes("UTF-8"));
        // The load of a file that is not a picture is started before the crop screen opens, so the
        // screen finds the failure.
        ImageSaver.getInstance().loadPicture(RuntimeEnvironment.getApplication(), Uri.fromFile(notAPicture));
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class)
                .putExtra("source", "photoFromFile");
        PhotoCropActivity cropActivity = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().get();
        // The failure is reported asynchronously, so the test polls until the crop screen has
        // finished itself.
        waitFor(cropActivity::isFinishing);
    }
}
