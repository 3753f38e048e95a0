/*
 * Wraps the default SharedPreferences in a singleton with typed getters and setters for flags and
 * usage counters. A flag reads false and a counter reads 0 when its key has never been written.
 * Every write goes through apply, so the in-memory value changes at once while the disk write
 * happens in the background.
 */
package dk.meltatec.colorNegativeViewer.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import dk.meltatec.colorNegativeViewer.MainApplication;
import dk.meltatec.colorNegativeViewer.R;

/**
 * The app's stored settings and counters, kept in the default SharedPreferences, the same store
 * that the preference screen writes.
 */
public class AppSettings {
  /**
   * Keys the values are stored under; renaming one loses the value already saved under the old
   * key.
   */
  private static final String PHOTO_FOLDER_MIGRATED = "photo_folder_migrated";
  private static final String WATERMARK_REMOVED = "watermark_removed";
  private static final String HIGH_QUALITY = "high_quality";
  private static final String INTRO_DONE = "intro_done";
  private static final String OPEN_COUNT = "open_count";
  private static final String PICTURES_TAKEN = "pictures_taken";
  private static final String PICTURES_SHARED = "pictures_shared";
  private static final String PICTURES_EDITED = "pictures_edited";
  private static final String PICTURES_DELETED = "pictures_deleted";
  private static final String PICTURES_CROPPED = "pictures_cropped";

  /**
   * Cached instance, replaced by getInstance whenever the application context changes.
   */
  private static AppSettings instance;
  private final Context context;
  private final SharedPreferences preferences;

  private AppSettings(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Takes the context from MainApplication rather than from a parameter. When that context is a
   * different object from the cached instance's, a new instance is built, so preferences are never
   * read through an old context. Synchronized so that two threads cannot each build an instance at
   * once.
   */
  public static synchronized AppSettings getInstance() {
    Context context = MainApplication.getAppContext();
    if (instance == null || instance.context != context) {
      instance = new AppSettings(context);
    }
    return instance;
  }

  public boolean isPhotoFolderMigrated() {
    return preferences.getBoolean(PHOTO_FOLDER_MIGRATED, false);
  }

  public void setPhotoFolderMigrated(boolean migrated) {
    preferences.edit().putBoolean(PHOTO_FOLDER_MIGRATED, migrated).apply();
  }

  /** Analytics is on unless the user opted out on the preference screen. */
  public boolean isAnalyticsEnabled() {
    // Stored as an opt-out flag, so the value is negated: no stored value reads as false, and
    // analytics is then on. The key comes from a string resource, which is why the context is
    // kept.
    return !preferences.getBoolean(context.getString(R.string.pref_key_analytics_opt_out), false);
  }

  public boolean isWatermarkRemoved() {
    return preferences.getBoolean(WATERMARK_REMOVED, false);
  }

  public void setWatermarkRemoved(boolean removed) {
    preferences.edit().putBoolean(WATERMARK_REMOVED, removed).apply();
  }

  public boolean isHighQuality() {
    return preferences.getBoolean(HIGH_QUALITY, false);
  }

  public void setHighQuality(boolean highQuality) {
    preferences.edit().putBoolean(HIGH_QUALITY, highQuality).apply();
  }

  public boolean isIntroDone() {
    return preferences.getBoolean(INTRO_DONE, false);
  }

  public void setIntroDone(boolean done) {
    preferences.edit().putBoolean(INTRO_DONE, done).apply();
  }

  /** How often the photo view has been opened, counted by incrementOpenCount. */
  public int getOpenCount() {
    return preferences.getInt(OPEN_COUNT, 0);
  }

  public void incrementOpenCount() {
    increment(OPEN_COUNT);
  }

  public int getPicturesTaken() {
    return preferences.getInt(PICTURES_TAKEN, 0);
  }

  public void incrementPicturesTaken() {
    increment(PICTURES_TAKEN);
  }

  public int getPicturesShared() {
    return preferences.getInt(PICTURES_SHARED, 0);
  }

  public void incrementPicturesShared() {
    increment(PICTURES_SHARED);
  }

  public int getPicturesEdited() {
    return preferences.getInt(PICTURES_EDITED, 0);
  }

  public void incrementPicturesEdited() {
    increment(PICTURES_EDITED);
  }

  public int getPicturesDeleted() {
    return preferences.getInt(PICTURES_DELETED, 0);
  }

  public void incrementPicturesDeleted() {
    increment(PICTURES_DELETED);
  }

  /** Counts the photos that the crop screen has cropped. */
  public void markPhotoCropped() {
    increment(PICTURES_CROPPED);
  }

  /**
   * Reads the current count, or 0 when absent, and stores one more. For example, a key at 4
   * becomes 5, and a getter called right after reads 5 because apply updates memory before writing
   * to disk.
   */
  private void increment(String key) {
    preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
  }
}
