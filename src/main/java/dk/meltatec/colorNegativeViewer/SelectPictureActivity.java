/*
 * onCreate opens the system picker for any openable image, but only on a fresh start.
 * onActivityResult hands the chosen URI to the shared ImageSaver, which starts decoding it, and
 * opens the crop screen. The activity then closes itself whatever the answer was.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dk.meltatec.colorNegativeViewer.utils.ImageSaver;

/**
 * Lets the user pick a picture, loads it into ImageSaver and opens PhotoCropActivity on it. The
 * picked file is only read. Cancelling the picker closes this screen.
 */
public class SelectPictureActivity extends AppCompatActivity {

    /**
     * onActivityResult ignores every other request code.
     */
    private static final int REQUEST_PICK_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the picker is already open and answers onActivityResult.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PICTURE) {
            return;
        }
        // A cancelled or empty answer carries no data, so data may be null here.
        Uri uri = data == null ? null : data.getData();
        if (resultCode == RESULT_OK && uri != null) {
            // This call returns while the picture is still decoding, so the crop screen opens
            // before the load has finished.
            ImageSaver.getInstance().loadPicture(this, uri);
            Intent crop = new Intent(this, PhotoCropActivity.class);
            crop.putExtra("source", "photoFromFile");
            startActivity(crop);
        }
        // Reached for every answer to this request, so Back from the crop screen does not come
        // back to this screen.
        finish();
    }
}
