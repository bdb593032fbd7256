/*
 * Stand-in for the Google VR SDK's sensor check (com.google.vr.sdk.widgets.common.TrackingSensorsHelper):
 * the VR SDK is not served here. Head tracking needs a gyroscope and an accelerometer; the check
 * asks the package manager for both.
 */
package com.google.vr.sdk.widgets.common;

import android.content.pm.PackageManager;

public class TrackingSensorsHelper {
    private final PackageManager mPackageManager;

    public TrackingSensorsHelper(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public boolean areTrackingSensorsAvailable() {
        return mPackageManager != null
                && mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                && mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }
}
