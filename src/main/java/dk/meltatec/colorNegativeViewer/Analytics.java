/*
 * Wraps Firebase Analytics as a lazily created singleton and copies each logged event into
 * Crashlytics breadcrumbs. Every logging call is dropped while analyticsEnabled is false, which is
 * its starting value. setAnalyticsEnabled(true) must therefore run before anything is recorded,
 * and that same call also switches Firebase's own collection on or off.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Analytics  {

  private static Analytics instance;
  private final FirebaseAnalytics firebaseAnalytics;
  private boolean analyticsEnabled;

  private Analytics() {
    firebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getAppContext());
    Log.d("FirebaseReporting", "Firebase reporting loaded");
  }

  /**
   * Synchronized so that concurrent first callers share one instance instead of each building a
   * FirebaseAnalytics wrapper.
   */
  public synchronized static Analytics getInstance() {
    if (instance == null) {
      instance = new Analytics();
    }
    return instance;
  }

  /**
   * Writes one breadcrumb per bundle entry. For example, name "open" with {from: "menu"} logs "4
   * open:from menu". A null bundle logs just "4 open", and an empty bundle logs nothing.
   */
  private void logToCrashlytics(String name, Bundle params) {
    if (params == null) {
      FirebaseCrashlytics.getInstance().log("4 " + name);
    } else {

      for (String key : params.keySet()) {
        Object value = params.get(key);
        FirebaseCrashlytics.getInstance().log("4 " + name + ":" + key + " " + (value != null ? value.toString() : "null"));
      }
    }
  }

  public void logEvent(String name, Bundle bundle) {
    if (!analyticsEnabled) return;
    firebaseAnalytics.logEvent(name, bundle);

    logToCrashlytics(name, bundle);

  }

  public void logStringEvent(String event, String description) {
    if (!analyticsEnabled) return;
    // Stored as a user property and a custom key under the same name, so a later call replaces the
    // earlier value instead of adding an event.
    firebaseAnalytics.setUserProperty(event, description);
    FirebaseCrashlytics.getInstance().setCustomKey(event, description);
  }

  public void setAnalyticsEnabled(boolean enabled) {
    this.analyticsEnabled = enabled;
    firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
  }
}
