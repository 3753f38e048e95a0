/*
 * Application entry point. onCreate stores the application context in a static field, touches the
 * analytics singleton, migrates the legacy photo folder and then initializes Fresco. Migration
 * runs only until AppSettings records it as done. When the old folder exists and write permission
 * is available, its files are moved into the new folder if that folder already exists; otherwise
 * the old folder is renamed to the new one. The flag is set only on success or when there is no
 * old folder, so a denied or failed attempt is retried on the next start.
 */
package dk.meltatec.colorNegativeViewer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;

import dk.meltatec.colorNegativeViewer.utils.PhotoFiles;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.io.File;

public class MainApplication extends Application {
  private static MainApplication instance;
  /**
   * Assigned in onCreate; before that getAppContext returns null.
   */
  private static Context appContext;

  public static Context getAppContext() {
    return appContext;
  }

  private void migrateOldPhotoFolder() {
    if (!AppSettings.getInstance().isPhotoFolderMigrated()) {
      File oldPhotoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Color Negatives");
      if (oldPhotoFolder.exists()) {
        // Runtime permission is checked only from API 23 up; older versions go straight to the
        // move.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getAppContext()
            .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          Log.d("MainApplication", "Does not have permissions needed to move old photo folder");
        } else {
          boolean folderMoved = false;
          File newPhotoFolder = PhotoFiles.getPhotoFolder();
          if (newPhotoFolder.exists()) {
            Log.d("MainApplication", "New folder exists, moving files from old folder");
            folderMoved = PhotoFiles.moveFiles(oldPhotoFolder, newPhotoFolder);
            if (folderMoved) {
              // The old folder is deleted only after moveFiles reports success, and the result of
              // delete is ignored.
              oldPhotoFolder.delete();
            }
          } else {
            Log.d("MainApplication", "Renaming old photo folder");
            // renameTo returns false instead of throwing, for example across file systems, which
            // leaves the flag unset.
            folderMoved = oldPhotoFolder.renameTo(newPhotoFolder);
          }
          if (folderMoved) {
            Log.d("MainApplication", "Old photo folder was moved/rename");
            AppSettings.getInstance().setPhotoFolderMigrated(true);
          } else {
            Log.d("MainApplication", "Could not move old photo folder");
          }
        }
      } else {
        Log.d("MainApplication", "No old photo folder to moved/rename");
        AppSettings.getInstance().setPhotoFolderMigrated(true);
      }
    }}

  @Override
  public void onCreate() {
    super.onCreate();
    // This must be set before migrateOldPhotoFolder runs, because the permission check goes
    // through getAppContext.
    appContext = getApplicationContext();
    instance = this;
    AnalyticsTracker.getInstance();
    migrateOldPhotoFolder();
    Fresco.initialize(this);
  }
}
