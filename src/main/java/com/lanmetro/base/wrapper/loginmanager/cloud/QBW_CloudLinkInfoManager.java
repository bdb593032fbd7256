/*
 * Lazily creates one shared instance; init stores a context for it and logs how many cloud devices
 * QCL_CloudUtil reports, and a null context is ignored.
 */
package com.lanmetro.base.wrapper.loginmanager.cloud;

import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * Process-wide holder of the cloud link setting: set up once with the application context, again
 * whenever the service starts.
 */
public class QBW_CloudLinkInfoManager {

    private static QBW_CloudLinkInfoManager sInstance = null;

    private Context mContext = null;

    private QBW_CloudLinkInfoManager() {
    }

    public static synchronized QBW_CloudLinkInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new QBW_CloudLinkInfoManager();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept when there is one, so the singleton does not hold on to
        // the caller's activity or service.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DebugLog.log("QBW_CloudLinkInfoManager - cloud devices known: " + QCL_CloudUtil.getCloudDeviceListCount(mContext));
    }
}
