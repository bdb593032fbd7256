package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lanmetro.debugtools.DebugLog;

public class QCL_AndroidDevice {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** @return the device's ANDROID_ID, "" when it cannot be read. */
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            if (context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return androidId != null ? androidId : "";
    }

    /** @return the device's model name, as the NAS lists the devices signed in to it. */
    public static String getDeviceName() {
        String model = Build.MODEL;
        return model != null ? model : "";
    }

    /** @return true when Google Play services are installed and enabled on the device. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
