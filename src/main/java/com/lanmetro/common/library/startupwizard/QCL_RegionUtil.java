package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_RegionUtil;

/**
 * The region (global or China) the user picked in the startup wizard, kept in the preferences
 * QCA_RegionUtil reads: QCA_RegionUtil.REGION_PREFERENCES_NAME, key REGION_PREFERENCE_KEY_SELECT.
 */
public class QCL_RegionUtil {

    public static boolean isInChina(Context context) {
        return QCA_RegionUtil.isInChina(context);
    }

    /**
     * True until a region has been stored, so the wizard shows the region page on the first
     * launch only.
     */
    public static boolean isRegionFirstLaunch(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences preferences = context.getSharedPreferences(QCA_RegionUtil.REGION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return !preferences.contains(QCA_RegionUtil.REGION_PREFERENCE_KEY_SELECT);
    }
}
