/*
 * Launch screen that fills global settings and then forwards to the next screen. onCreate shows
 * the initial layout and starts a background thread that builds the server controller and loads
 * album lists from the database. It also copies display metrics and stored preferences into
 * SystemConfig, loads certificates and calls loadInitImage. Three seconds later, a task on the
 * main thread sets the auto-login and debug flags and opens the tutorial or the login screen.
 * Back, Home or leaving the app cancels the timer, sets mCancel and finishes.
 */
package com.zendavel.qsync;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;

import com.zendavel.media.SubTitleFontUtils;
import com.zendavel.qsync.common.CommonActivity;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.QgenieAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.common.util.ServerAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.welcomepage.TutorialActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class QsyncSplash extends CommonActivity {
	/**
	 * Set when the user leaves; the delayed task checks it so that no next screen starts after an
	 * exit.
	 */
	private boolean mCancel = false;
	private Timer mTaskScheduler = null;
	/**
	 * Written by the background thread in onCreate; the delayed task checks for null because that
	 * thread may not have finished.
	 */
	private QBW_ServerController mServerController = null;
	/**
	 * Locale string captured at creation; the shown code only logs it.
	 */
	private String preLanguage = null;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflates the layout before the superclass call so the views match the new
		// configuration.
		setContentView(R.layout.initial);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app already has a task and the launcher sends MAIN again, this extra copy
		// finishes before any setup, leaving the user in the existing task.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
		        finish();
		        return;
		    }
		}

		setContentView(R.layout.initial);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Controller init and both album loads run off the main thread; nothing waits for
				// them except the later null check on mServerController.
				mServerController = new QBW_ServerController(QsyncSplash.this);
				mServerController.init();
				ServerAutoUploadAlbumSelectHelper.loadAlbumListFromDB(QsyncSplash.this);
				QgenieAutoUploadAlbumSelectHelper.loadAlbumListFromDB(QsyncSplash.this);
			}
		}).start();
    	
	 	Display display = getWindowManager().getDefaultDisplay();
	 	SystemConfig.WINDOW_WIDTH = display.getWidth();
	 	SystemConfig.WINDOW_HEIGHT = display.getHeight();
	 	DebugLog.log("width: " + SystemConfig.WINDOW_WIDTH + ", height: " + SystemConfig.WINDOW_HEIGHT);
	 	display.getMetrics(SystemConfig.DISPLAY_METRICS);
	 	SystemConfig.DENSITY_DPI = SystemConfig.DISPLAY_METRICS.densityDpi;
	 	DebugLog.log("Qsync::onCreateSystemConfig.DENSITY_DPI = "+SystemConfig.DENSITY_DPI);
	 	// All three rules default to 0 when no value is stored.
	 	SystemConfig.MOVE_WRITE_RULE= getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("upload_rule",0);
	 	SystemConfig.DOWNLOAD_WRITE_RULE= getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("download_rule",0);
	 	SystemConfig.VIEW_PHOTO_RULE= getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("view_photo_rule",0);
	 	// The upload rule is the inverse of the move rule: a move rule of 0 gives 1, and any other
	 	// value gives 0.
	 	if(SystemConfig.MOVE_WRITE_RULE == 0)
	 		SystemConfig.UPLOAD_WRITE_RULE = 1;
	 	else
	 		SystemConfig.UPLOAD_WRITE_RULE = 0;
	 	DebugLog.log("ScreenSize"+SystemConfig.WINDOW_WIDTH+" "+ SystemConfig.WINDOW_HEIGHT);
	 	FileController.mkdir("Qsync");
	 	FileController.mkdir("Qsync/localfolder");
	 	DebugLog.log("createTMP"+FileController.createTempDirectory());
	 	SystemConfig.IS_EXTERNAL_STORAGE_WRITEABLE= FileController.checkExternalStorageMount();
	 	preLanguage = getResources().getConfiguration().locale.toString();
	 	DebugLog.log("Fri-OnCreate"+preLanguage);
	 	QCL_ScreenUtil.getScreenLayoutSize(this);
	 	
	 	SubTitleFontUtils.getInstance(this).initialize();
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
        SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;

        // Large and bigger screens pin the left panel by default and smaller ones do not; a stored
        // preference overrides either default.
        if(QCL_ScreenUtil.getScreenLayoutSize(this) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        	SystemConfig.PIN_THE_LEFT_PANEL = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getBoolean("pin_the_left_panel", true);
        else
        	SystemConfig.PIN_THE_LEFT_PANEL = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getBoolean("pin_the_left_panel", false);

		loadInitImage();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 按下鍵盤上任何一(返回鍵)鈕
		DebugLog.log("keyCode: " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			mCancel = true;
			// Cancelling the timer drops the delayed task if it has not run yet, so no next screen
			// opens after Back or Home.
			if (mTaskScheduler != null) mTaskScheduler.cancel();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { // 放開鍵盤上任何一鈕(返回鍵)鈕
		DebugLog.log("keyCode: " + keyCode);
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onUserLeaveHint() {
		// Home is not delivered to onKeyDown, so leaving the app is handled here the same way.
		mCancel = true;
		if (mTaskScheduler != null) mTaskScheduler.cancel();
		finish();
		super.onUserLeaveHint();
	}
    private void loadInitImage() {
        mTaskScheduler = new Timer();
        final Handler handler = new Handler();
        
		// The timer thread fires after 3000 ms and posts to a Handler created on the thread
		// running onCreate. This puts the preference reads and startActivity on the main thread.
		if (mTaskScheduler != null) mTaskScheduler.schedule(new TimerTask() {
			@Override
			public void run() {
				 handler.post(new Runnable() {
				 	@Override
                    public void run() {
				 		// Only a stored value of 1 turns auto-login on.
				 		if (getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("auto_login", 0) == 1) {
				 			ServerLoginActivity.useAutoLogin = true;
						} else {
							ServerLoginActivity.useAutoLogin = false;
						}
				 		//auto Login feature Disabled if SSO Login session still exist (status 2)
				 		if(mServerController != null && mServerController.getStatus()==2) {
				 			ServerLoginActivity.useAutoLogin = false;
				 		}
                        SystemConfig.WEBDAV_TURNON = 0;
                        // The stored debug_toast value counts only in internal debug mode;
                        // otherwise it is forced to 0.
                        if (SystemConfig.ENABLE_INTERNAL_DEBUG_MODE) {
                        	SystemConfig.ENABLE_DEBUG_TOAST = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("debug_toast", 0);
                        } else {
                        	SystemConfig.ENABLE_DEBUG_TOAST = 0;
                        }
						SystemConfig.DISPLAY_PHOTO_THUMB = getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("display_photo_thumb_on_listing", 1);
                        if (!mCancel) {
                            Intent intent = new Intent();
                            intent.putExtra("server", SelServer);
                            // A second_launch value of 0, including when none was stored, opens
                            // the tutorial with the welcomepage action; any other value opens
                            // login.
                            if (getSharedPreferences("qsync_preferences", MODE_PRIVATE).getInt("second_launch", 0) == 0) {
                                intent.setAction("welcomepage");
                                intent.setClass(QsyncSplash.this, TutorialActivity.class);
                            } else {
                                intent.setClass(QsyncSplash.this, ServerLoginActivity.class);
                            }
                            startActivity(intent);
                        }
                        // Finishes even when cancelled, so the splash does not stay behind the
                        // next screen.
                        QsyncSplash.this.finish();

                    }
				 	
				 });
				
            }
        }, 3000);
    }
}
