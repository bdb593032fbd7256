/*
 * Shows the device's name, SSID and network paths, and lets the user rename the device. onStart
 * loads the wireless info on a worker thread and fills the views through handler on the UI thread.
 * Tapping the name row asks for a new name and checks for up to 10 s that the device answers;
 * changeSSID then validates the name and sends it as the new SSID off the UI thread. After 15 s
 * the done dialog appears, and confirming stores the name on SelServer, saves it and returns to
 * the login screen.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.util.HashMap;

public class SettingDevice extends CommonActionBarActivity implements View.OnClickListener {
	TextView tvName;
	TextView tvSSID;
	TextView tvSamba;
	TextView tvGUI;
	CustomAlertDialogBuilder alertDialog;
	
	EditText edtName;

	RelativeLayout layoutSSID;
	RelativeLayout layoutSamba;
	RelativeLayout layoutGUI;
	LinearLayout layoutDeviceName;
	CustomAlertDialogBuilder changedDialog;
	/**
	 * Created with the activity on the UI thread, so every post from the worker threads runs
	 * there.
	 */
	Handler handler = new Handler();
	Dialog myProgress;
	/**
	 * Empty until the wireless info arrives. It stays empty if both queries fail, and then the
	 * name and SSID views show blank.
	 */
	String ssidName = "";
	
	HashMap<String, Object> wirelessInfo;
	
	final int WIRELESS_NAME = 0;
	final int NETWORK_NEIGHBOR = 1;
	final int WEB_ACCESS = 2;
	/**
	 * Set from the edit field after changeSSID, and read when the user confirms the done dialog 15
	 * s later.
	 */
	private String serverName;
	/**
	 * Result of the device check, made off the UI thread before changeSSID runs.
	 */
	private boolean boxReachable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tvName = (TextView) findViewById(R.id.tvName);
		tvSSID = (TextView) findViewById(R.id.tvSSID);
		
		tvSamba = (TextView) findViewById(R.id.tvSamba);
		tvGUI = (TextView) findViewById(R.id.tvGUI);
		layoutGUI = (RelativeLayout) findViewById(R.id.layout_GUI);
		layoutSamba = (RelativeLayout) findViewById(R.id.layout_Samba);
		layoutSSID = (RelativeLayout) findViewById(R.id.layout_SSID);
		layoutDeviceName = (LinearLayout) findViewById(R.id.layout_deviceName);
		
		layoutGUI.setOnClickListener(this);
		layoutSamba.setOnClickListener(this);
		layoutSSID.setOnClickListener(this);
		layoutDeviceName.setOnClickListener(this);
		myProgress = new Dialog(SettingDevice.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		TextView txtDialog = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		txtDialog.setVisibility(View.GONE);
		myProgress.setCancelable(false);
		
		// Built once and shown after each SSID change. Its OK button closes this screen, saves
		// serverName to SelServer and opens the login screen with CLEAR_TOP and NEW_TASK.
		changedDialog= new CustomAlertDialogBuilder(this);
		changedDialog.setMessage(R.string.done_wifi_setup).setCancelable(false).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				SettingDevice.this.finish();
				SelServer.setName(serverName);
				ServerRuntimeDataManager.getServerController().updateServer(SelServer.getUniqueID(),	SelServer);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(SettingDevice.this, ServerLoginActivity.class);
				startActivity(intent);
			}
		});

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.device);
        }
        return true;
    }
    @Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, so the info is reloaded each time the screen returns, under a
		// progress dialog that cannot be cancelled.
		myProgress.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Retry once if the first query fails
				wirelessInfo = Device.getWLANInfo();
				if(wirelessInfo == null)
				{
					wirelessInfo = Device.getWLANInfo();
				}
				
				if(wirelessInfo != null)
				{
					// The SSID is read from the "wl_ssid" entry and trimmed. It is shown as both
					// the device name and the SSID.
					ssidName = wirelessInfo.get("wl_ssid").toString().trim();
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						tvName.setText(ssidName);
						tvSSID.setText(ssidName);
						if (!(SelServer.getHost() == null) &&
								!(SelServer.getHost().length() == 0)) {
							tvSamba.setText("\\\\" + SelServer.getHost());
							tvGUI.setText("http://" + SelServer.getHost());
						}
						myProgress.dismiss();
					}
				});
				
			}
		}).start();
	}
	/**
	 * Uses the result of the 10 s device check made off the UI thread, checks that the SSID is
	 * valid, then sets it off the UI thread. The done dialog is shown after a further 15 s.
	 */
	private void changeSSID()
	{
		final String ssidName = edtName.getText().toString();
		
		
		// boxReachable was set by the click handler's probe just before this call; when it is
		// false, nothing is sent.
		if(!boxReachable){
			alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
			alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
			alertDialog.show();
			return;
		}
		
		// An empty string from checkSSIDValid means the name is valid; otherwise the string is the
		// message to show.
		String ssidError = Utilities.checkSSIDValid(SettingDevice.this, ssidName);
		if (!ssidError.equals(""))
		{
			alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
			alertDialog.setMessage(ssidError);
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
			alertDialog.show();
			return;
		}
		
		myProgress.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Device.setSSID(ssidName);
				// The delay is posted on handler, so onDestroy can remove it; 15*1000 ms is 15 s.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						myProgress.cancel();
						changedDialog.show();
					}
				}, 15*1000);
			}
		}).start();
	}
	@Override
	protected void onDestroy() {
		// Drops every post still queued on handler, including the delayed done dialog and the
		// pending UI update from onStart, so none of them runs after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_deviceName) {

            CustomAlertDialogBuilder InputAlert = new CustomAlertDialogBuilder(SettingDevice.this);
			InputAlert.setTitle(R.string.device_name);
			edtName = new EditText(SettingDevice.this);
			edtName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			InputFilter[] filterArray = new InputFilter[1];              
			// The field itself caps the name at 31 characters.
			filterArray[0] = new InputFilter.LengthFilter(31);    
			edtName.setFilters(filterArray);
			edtName.setText(tvName.getText());
			InputAlert.setView(edtName);
			InputAlert.setCancelable(false);
			InputAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// A name of only spaces is ignored and nothing is sent.
					if(!edtName.getText().toString().trim().equals(""))
					{
						myProgress.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The 10000 ms probe blocks, so it runs on a worker thread, and
								// the result is handed back to the UI thread.
								final boolean reachable = Device.isTOGOBoxWithTimeout(10000);
								handler.post(new Runnable() {
									@Override
									public void run() {
										myProgress.dismiss();
										// boxReachable must be set before changeSSID reads it.
										// serverName is taken from the same field that changeSSID
										// sent.
										boxReachable = reachable;
										changeSSID();
										serverName = edtName.getText().toString();
									}
								});
							}
						}).start();
						dialog.cancel();
					}
				}
			});
        
			InputAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			InputAlert.show();
        }
	}
	@Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_device_setting;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
