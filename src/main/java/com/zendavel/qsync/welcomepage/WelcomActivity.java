/*
 * Shows a single welcome screen with the action bar hidden. Its Goto button opens TutorialActivity
 * with the "welcomepage" action, which makes the tutorial hide its own action bar and show its
 * Start and Skip buttons, and this screen then finishes.
 */
package com.zendavel.qsync.welcomepage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.lanmetro.debugtools.DebugLog;

public class WelcomActivity extends CommonActionBarActivity {
	SharedPreferences preferences;
	private int secondLaunch = 0;
	private boolean mSystemExit = false;
	/**
	 * TutorialActivity compares the intent action with this exact string.
	 */
	public final static String ACTION_WELCOME_PAGE = "welcomepage";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		findViewById(R.id.button_Goto).setOnClickListener(startbtnEvent);
		if(mActionBar != null)mActionBar.hide();
		return true;
	}
	@Override
	protected void onDestroy() 
	{       
		super.onDestroy();
		if(mSystemExit){ 
        		DebugLog.log("onDestroy   System.exit(0)");
        		
        	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private View.OnClickListener startbtnEvent = new View.OnClickListener(){												   
		@Override
		public void onClick(View v)
		{		
			Intent intent = new Intent();
			intent.setAction(ACTION_WELCOME_PAGE);
			intent.setClass(WelcomActivity.this, TutorialActivity.class);
			startActivity(intent);
		    // Finishing here means back from the tutorial does not return to this screen.
		    WelcomActivity.this.finish();
		}
	};
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                   // Back finishes the screen and still passes the key on to the superclass.
                   mSystemExit = true;
                   
                   this.finish();
              }
              return super.onKeyDown(keyCode, event);
    }
	@Override
    protected int getIdMainContentLayout() {
        return R.layout.hd_tutorial_welcome;
    }
	@Override
	protected boolean processBackPressed() {
		return false;
	}   
}
