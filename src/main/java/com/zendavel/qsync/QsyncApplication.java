/*
 * Sets up process-wide state when the app starts. onCreate derives the internal debug switch and
 * applies it to logging and toasts. It wraps the default uncaught exception handler so crashes are
 * logged before the earlier handler runs, records the package version name and initializes shared
 * helpers before CommonResource.init. A lifecycle callback reports each resumed activity to the
 * dialog manager. getVersion and getCastManager expose static state set in onCreate, so they rely
 * on onCreate having run first.
 */
package com.zendavel.qsync;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

public class QsyncApplication extends MultiDexApplication {

    /**
     * Default version that stays in place until onCreate reads the package versionName; it remains
     * "1.0.0" if the package lookup throws.
     */
    private static String mVersion = "1.0.0";
    private static ChromeCastManager mCastMgr;
    /**
     * Set in onCreate and read by getCastManager when it first builds the cast manager.
     */
    private static String APPLICATION_ID;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // This first value is true for a debuggable build or the alpha site. It is then passed
            // into DebugLog.isEnableDebugMode, and that call's result is what logging and toasts
            // use.
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || VlinkController1_1.useAlphaSite();
            // LOAD INTERNAL DEBUG MODE SWITCH
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = DebugLog.isEnableDebugMode(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            DebugLog.setEnable(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            DebugToast.setEnable(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            // This replaces the default handler, logs, and then passes the exception on
            // to the previous handler.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                        @Override
                        public void uncaughtException(Thread thread,
                                                      Throwable e) {
                            System.out.println("You crashed thread "
                                    + thread.getName());
                            System.out.println("Exception was: "
                                    + e.toString());
                            DebugLog.log(e);
                            e.printStackTrace();
                            if (previousHandler != null) {
                                previousHandler.uncaughtException(thread, e);
                            }
                        }
                    });
            // getPackageInfo can throw NameNotFoundException, which skips every step below it in
            // this block, including setting APPLICATION_ID.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion = pi.versionName;

            // ChromeCast application id
            APPLICATION_ID = "YOUR_CAST_APP_ID";
            QCL_QNAPCommonResource.updateMyqnapcloudDefString(getApplicationContext());
            QBW_QidHelper.updateAllQIDInfoByThread(getApplicationContext());
            DebugLog.log("Qsync version name: " + mVersion);
            DebugLog.log("Qsync version code: " + pi.versionCode);
            DebugLog.log("Android SDK: " + Build.VERSION.SDK_INT);
            // Turns off HTTP connection reuse for HttpURLConnection across the whole process.
            System.setProperty("http.keepAlive", "false");
            QBW_CloudLinkInfoManager.getInstance().init(getApplicationContext());
            CommonResource.getImageLoaderInstance(this);
            QBW_SessionManager.setSupportQuickChangeIp(true);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }

        // Runs outside the try, so CommonResource.init happens even when the package lookup
        // failed.
        DebugLog.log("init CommonResource");
        CommonResource.init();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            // This is the only callback that does work: the dialog manager is told the most
            // recently resumed activity.
            @Override
            public void onActivityResumed(Activity activity) {
                QBU_DialogMgr.getInstance().setTopActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static String getVersion() {
        return mVersion;
    }

    /**
     * @param ctx will be used for NEW CastManager
     */
    public static ChromeCastManager getCastManager(Context ctx) {
        // The manager is built once, with the first caller's context and APPLICATION_ID. Each
        // later call only swaps in the new context, so a call made before onCreate sets
        // APPLICATION_ID passes null.
        if (null == mCastMgr) {
            mCastMgr = ChromeCastManager.initialize(ctx, APPLICATION_ID);
        }
        mCastMgr.setContext(ctx);
        return mCastMgr;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
