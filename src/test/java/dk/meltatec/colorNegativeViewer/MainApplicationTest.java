/*
 * Checks MainApplication's start-up. It must publish its application context, run the photo folder
 * migration and leave analytics events flowing. The migration test plants an old folder with one
 * file on external storage and resets the migrated flag. It then calls onCreate twice, first
 * without and then with the write permission, and reads the flag and the file's location to see
 * whether the move happened.
 */
package dk.meltatec.colorNegativeViewer;

import android.Manifest;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static dk.meltatec.colorNegativeViewer.StartTestSupport.analyticsLogged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startFromManifestAppliesConsentAndMarksMigration() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // getAppContext must return the very same object as the application's own context.
        assertSame(app.getApplicationContext(), MainApplication.getAppContext());
        // No old folder: nothing to move, so the migration counts as done.
        assertTrue(AppSettings.getInstance().isPhotoFolderMigrated());
        // Nobody opted out, so the stored consent lets events through to Firebase.
        AnalyticsTracker.getInstance().logEvent("START_TEST");
        assertTrue(analyticsLogged("event START_TEST"));
    }

    @Test
    public void oldFolderIsMovedOnlyWithWritePermission() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File oldFolder = new File(Environment.getExternalStorageDirectory(), "Color Negatives");
        assertTrue(oldFolder.mkdirs());
        assertTrue(new File(oldFolder, "old.jpg").createNewFile());
        // Clearing the flag makes the next onCreate attempt the move again.
        AppSettings.getInstance().setPhotoFolderMigrated(false);

        app.onCreate();
        // Without the permission the flag stays false and the file stays put, so a later start can
        // still retry.
        assertFalse(AppSettings.getInstance().isPhotoFolderMigrated());
        assertTrue(new File(oldFolder, "old.jpg").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.onCreate();
        assertTrue(AppSettings.getInstance().isPhotoFolderMigrated());
        assertTrue(new File(PhotoFiles.getPhotoFolder(), "old.jpg").exists());
        // After the move the old folder is removed, not just emptied.
        assertFalse(oldFolder.exists());
    }
}
