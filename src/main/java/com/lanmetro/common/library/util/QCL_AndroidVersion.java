/*
 * Tells whether the device runs a given Android release or later: each check compares
 * Build.VERSION.SDK_INT with one platform version code and reads no other state.
 */
package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_AndroidVersion {

    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNougatOrLatter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
