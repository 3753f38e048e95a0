/*
 * Keeps one shared tracker that sends named events, events with Bundle parameters, and string
 * properties to the Analytics object it gets from Analytics.getInstance. Creating the tracker
 * first applies the user's analytics consent from AppSettings. It then reports the stored picture
 * counters and the watermark state. Static helpers such as logPictureSaved and other code reach
 * the shared tracker through getInstance.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;

import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

public class AnalyticsTracker {
    /**
     * Built when the class is first loaded, so the consent update and the usage report run once at
     * that point for the shared instance.
     */
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private final Analytics analytics;

    /**
     * Consent is applied before logUsageStats so that the usage properties are sent under the
     * user's current setting.
     */
    public AnalyticsTracker() {
        this.analytics = Analytics.getInstance();

        updateAnalyticsConsent();

        logUsageStats();
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public static void logPictureSaved(int picWidth, int picHeight) {
        Bundle params = new Bundle();
        params.putInt("PICTURE_WIDTH", picWidth);
        params.putInt("PICTURE_HEIGHT", picHeight);
        // Integer division truncates: 4000x3000 gives 12, 1920x1080 (2,073,600 pixels) gives 2,
        // and any picture under one million pixels gives 0.
        params.putInt("PICTURE_MP", picWidth * picHeight / 1000000);

        getInstance().logEventWithParams("PICTURE_SAVED_SIZE", params);
    }

    public void logEvent(String eventName) {
        logEventWithParams(eventName, new Bundle());
    }

    public void logEventWithParams(String eventName, Bundle params) {
        analytics.logEvent(eventName, params);
    }

    public void logEventProperty(String property, String value) {
        // The value is lowercased before sending; the "true"/"false" strings from String.valueOf
        // and the numeric strings are unchanged by this, and a null value throws.
        analytics.logStringEvent(property, value.toLowerCase());
    }

    /**
     * Reads the setting each time it is called, so calling it again after the user changes the
     * option applies the new choice.
     */
    public void updateAnalyticsConsent() {
        if (analytics != null) {
            boolean isAnalyticsEnabled = AppSettings.getInstance().isAnalyticsEnabled();
            analytics.setAnalyticsEnabled(isAnalyticsEnabled);
        }
    }

    public void logUsageStats() {
        logEventProperty("PICTURES_TAKEN", String.valueOf(AppSettings.getInstance().getPicturesTaken()));
        logEventProperty("PICTURES_SHARED", String.valueOf(AppSettings.getInstance().getPicturesShared()));
        logEventProperty("PICTURES_EDITED", String.valueOf(AppSettings.getInstance().getPicturesEdited()));
        logEventProperty("PICTURES_DELETED", String.valueOf(AppSettings.getInstance().getPicturesDeleted()));

        logEventProperty("IS_WATERMARK_REMOVED", String.valueOf(AppSettings.getInstance().isWatermarkRemoved()));
    }
}
