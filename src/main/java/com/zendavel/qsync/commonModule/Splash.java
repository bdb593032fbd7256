/*
 * Launch screen activity. In mainTask it starts a server controller, loads album selections and
 * certificates from the database, and copies display metrics and saved preferences into static
 * SystemConfig fields and into ServerLoginActivity.useAutoLogin. getNextPageIntent then picks the
 * tutorial or the login screen from the stored second_launch value. Back, Home or leaving the app
 * sets mCancel, removes mainRunnable from m_Handler and finishes, and a cancelled splash yields an
 * Intent with no target class. onCreate finishes at once when a launcher MAIN start lands on top
 * of a task that already exists.
 */
package com.zendavel.qsync.commonModule;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;

import com.zendavel.media.SubTitleFontUtils;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.QgenieAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.common.util.ServerAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.welcomepage.TutorialActivity;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

public class Splash extends QBU_Splash {
    /**
     * Set when the user backs out or leaves, and read by getNextPageIntent to skip choosing a
     * destination.
     */
    private boolean mCancel = false;
    /**
     * Created in mainTask, and SetPararm reads its status, so it has to be assigned before
     * SetPararm runs.
     */
    private QBW_ServerController mServerController = null;

    @Override
    protected int getIDimgLandscapeSplash() {
        return R.drawable.ic_landscape_splash;
    }

    @Override
    protected int getIDimgProtraitSplash() {
        return R.drawable.ic_portrait_splash;
    }

	@Override
	protected Intent getNextPageIntent() {
        Intent nextIntent = new Intent();
        // When cancelled, the returned Intent has no action, class or extras.
        if(mCancel == false) {
            // A missing key reads as 0, so a device with no saved second_launch goes to the
            // tutorial.
            int isSecondLaunch = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("second_launch", 0);
            if(isSecondLaunch == 0) {
                nextIntent.setAction("welcomepage");
                nextIntent.setClass(this, TutorialActivity.class);
            }
            else {
                Intent intent = getIntent();
                // Only the presence of GoToSettings is checked; whatever value it carried, the
                // login screen receives the integer 1.
                if(intent != null && intent.hasExtra("GoToSettings")) {
                    nextIntent.putExtra("GoToSettings", 1);
                }
                nextIntent.setClass(this, ServerLoginActivity.class);
            }
        }
        return nextIntent;
	}

    @Override
    protected boolean mainTask() {
	    mServerController = new QBW_ServerController(this);
        long nInitServerControllerStartTime = 0;
        // init runs only when isIniting reports false; the log then records whether this code is
        // on the main looper and how many milliseconds init took.
        if(!mServerController.isIniting()) {
            nInitServerControllerStartTime = System.currentTimeMillis();
            mServerController.init();
            DebugLog.log("Current Running thread in Splash at: "+(Looper.myLooper() == Looper.getMainLooper())+",time:"+(System.currentTimeMillis()-nInitServerControllerStartTime));
        }
        else {
            DebugLog.log("server controller is initing");
        }
        //Load album list from db
        ServerAutoUploadAlbumSelectHelper.loadAlbumListFromDB(this);
        QgenieAutoUploadAlbumSelectHelper.loadAlbumListFromDB(this);
        //add new settings by SystemConfig
        SetSystemConfig();
        // set PararmsInfo
        SetPararm();
        DebugLog.log("Fri-OnCreate"+getResources().getConfiguration().locale.toString());
        QCL_ScreenUtil.getScreenLayoutSize(this);
		SubTitleFontUtils.getInstance(this).initialize();
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // When the app is launched again from the launcher while its task already exists, this
        // splash is not the task root, and finishing it returns the user to the existing task
        // instead of starting the flow again.
        if(this.isTaskRoot() == false){
        	Intent Intent = this.getIntent();
        	String action = Intent.getAction();
        	if(Intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)){
        		this.finish();
        		return;
        	}
        }

        QBW_SessionManager.setSupportQuickChangeIp(true);
        boolean test = SystemConfig.ENABLE_INTERNAL_DEBUG_MODE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.log("keyCode: "+keyCode);
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            // Returning true consumes the key, so super.onKeyDown never sees Back or Home.
            case KeyEvent.KEYCODE_HOME:{
                mCancel = true;
                if(m_Handler != null){
                    // removeCallbacks only drops a mainRunnable that is still queued; a run
                    // already in progress is not stopped.
                    m_Handler.removeCallbacks(mainRunnable);
                }
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        // Home is not delivered to onKeyDown, so leaving the app is handled here the same way.
        mCancel = true;
        if(m_Handler != null){
            m_Handler.removeCallbacks(mainRunnable);
        }
        finish();
        // The superclass hook is called after finish, so the cancellation is already recorded when
        // it runs.
        super.onUserLeaveHint();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugLog.log("keyCode: "+keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void SetSystemConfig() {
        // ScreenSize
        Display display = this.getWindowManager().getDefaultDisplay();
        // Raw pixel size of the default display, read through the deprecated getters that the
        // annotation above covers.
        SystemConfig.WINDOW_WIDTH = display.getWidth();
        SystemConfig.WINDOW_HEIGHT = display.getHeight();
        DebugLog.log("width: "+SystemConfig.WINDOW_WIDTH+", height: "+SystemConfig.WINDOW_HEIGHT);
        display.getMetrics(SystemConfig.DISPLAY_METRICS);
        SystemConfig.DENSITY_DPI = SystemConfig.DISPLAY_METRICS.densityDpi;
        DebugLog.log("Qsync::onCreateSystemConfig.DENSITY_DPI = " + SystemConfig.DENSITY_DPI);
        boolean enableCrashlytics = false;
        DebugLog.log("Is enable crashlytics:"+enableCrashlytics);
        // Each rule defaults to 0 when it was never saved.
        SystemConfig.MOVE_WRITE_RULE = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
        SystemConfig.DOWNLOAD_WRITE_RULE = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("download_rule", 0);
        SystemConfig.VIEW_PHOTO_RULE = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("view_photo_rule", 0);
        // The upload rule is the inverse of the saved move rule: a move rule of 0 gives 1, and any
        // other value gives 0.
        SystemConfig.UPLOAD_WRITE_RULE = (SystemConfig.MOVE_WRITE_RULE == 0) ? 1 : 0;
        DebugLog.log("ScreenSize" + SystemConfig.WINDOW_WIDTH + " " + SystemConfig.WINDOW_HEIGHT);

        // Qsync Directory
        FileController.mkdir("Qsync");
        FileController.mkdir("Qsync/localfolder");

        DebugLog.log("createTMP"+FileController.createTempDirectory());

        // Check External Storage State
        SystemConfig.IS_EXTERNAL_STORAGE_WRITEABLE = FileController.checkExternalStorageMount();

        //Config for Show SSLCertification for Exception site when doing auto upload Web server
        SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;
        //Config for Pin the left panel
        int screenLayoutSize = QCL_ScreenUtil.getScreenLayoutSize(this);
        // Large and larger layouts default to a pinned left panel and smaller screens default to
        // unpinned; a saved value overrides either default.
        if(screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            SystemConfig.PIN_THE_LEFT_PANEL =  getSharedPreferences("qsync_preferences", MODE_PRIVATE).getBoolean("pin_the_left_panel", true);
        }else{
            SystemConfig.PIN_THE_LEFT_PANEL =  getSharedPreferences("qsync_preferences", MODE_PRIVATE).getBoolean("pin_the_left_panel", false);
        }
        //Turn off WebDAV
        SystemConfig.WEBDAV_TURNON = 0;
        // The saved debug_toast value is used only when ENABLE_INTERNAL_DEBUG_MODE is set;
        // otherwise debug toasts are forced off.
        if(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE){
            SystemConfig.ENABLE_DEBUG_TOAST = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("debug_toast", 0);
        }else {
            SystemConfig.ENABLE_DEBUG_TOAST = 0;
        }
        // Thumbnails default to on (1) when the preference is absent.
        SystemConfig.DISPLAY_PHOTO_THUMB = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("display_photo_thumb_on_listing", 1);
    }

    private void SetPararm(){
        // auto-Login
        int autoLogin = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("auto_login", 0);
        // Only a stored 1 enables auto-login; 0, a missing key or any other value disables it.
        if(autoLogin == 1) {
            ServerLoginActivity.useAutoLogin = true;
        }else {
            ServerLoginActivity.useAutoLogin = false;
        }
        // A controller status of 2 overrides the preference and turns auto-login off; the null
        // check skips this when no controller has been created.
        if( mServerController != null && mServerController.getStatus() == 2) {
            ServerLoginActivity.useAutoLogin = false;
        }
    }
}
