package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.content.pm.FeatureInfo;

public class GlVersion {

    private static int extractMajorVersion(int recommendedGlVersion) {
        // The major version is in the upper 16 bits, e.g. 0x00030002 gives 3.
        return (0xffff0000 & recommendedGlVersion) >> 16;
    }

    public static int getGlEsMajorVersion(Context context) {
        int majorVersion = 1; // Default to GLES 1
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // Null feature name means this feature is the open gl es version feature.
                if (featureInfo.name == null) {
                    // A zero version keeps the default of 1.
                    if (featureInfo.reqGlEsVersion != 0) {
                        majorVersion = extractMajorVersion(featureInfo.reqGlEsVersion);
                    }
                    break; // Found it, break out.
                }
            }
        }
        return majorVersion;
    }
}
