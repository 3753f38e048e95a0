/*
 * Subclasses the app's application class for tests and adds a single step ahead of its normal
 * start-up.
 */
package dk.meltatec.colorNegativeViewer;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric creates this class in place of the manifest's MainApplication (its "Test" + name
 * convention), for every test. Fresco.initialize, which MainApplication calls, starts SoLoader,
 * and SoLoader fails under Robolectric (ApplicationInfo.nativeLibraryDir is null there, so
 * new File(null) throws). SoLoader's own test mode gives it a no-op library source first; the
 * rest of MainApplication.onCreate, Fresco's start included, runs unchanged.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Must stay before super.onCreate; if it came after, Fresco's start would reach SoLoader
        // before test mode is set.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
