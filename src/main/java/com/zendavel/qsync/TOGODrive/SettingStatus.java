/*
 * An Android settings screen that reads and shows a connected device's status (internet link,
 * battery, USB, card and internal storage, firmware version) and offers firmware upgrade, reboot
 * and factory reset. initMainFrameControl shows a progress dialog and starts a worker thread that
 * queries Device and fills the shared status strings. The worker then posts to the UI-thread
 * handler, which writes those strings into the text views. Each button click checks the network,
 * then probes the device off the UI thread. Only if both pass does it post the matching dialog
 * flow back to the UI thread. Reboot and reset share the progress dialog and a fixed 15000 ms wait
 * before sending the user to the server login screen.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.HashMap;

public class SettingStatus extends CommonActionBarActivity implements View.OnClickListener 
{
	Dialog myProgress;
	TextView txtText, txtLinkStatus, txtInternet, txtCardStatus, txtBattery, txtUSBStatus, txtInterStatus, txtFirmware;
	Button btnUpgrade, btnReboot, btnDefult;
	com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder uptodate_dialog, confirm_dialog, update_finish_dialog, update_fail_dialog;
	/**
	 * Built when the activity is instantiated on the main thread, so it is bound to the main
	 * looper and runnables posted from worker threads run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * All start empty; any status the worker never assigns, for example every one but linkStatus
	 * when no device is found, is shown as empty text.
	 */
	String linkStatus="", internetStatus="", baterryStatus="", cardStatus="", usbStatus="", interStatus="", currentFirmware="", serverFirmware="";	
	PowerManager.WakeLock wakeLock;
	PowerManager powerManager;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) 
	{
		super.initMainFrameControl(savedInstanceState);
		
	    powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // A dim-screen wake lock with no timeout is held while the activity is in the foreground. It
	    // is released in onPause and onDestroy, and taken again in onResume.
	    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
	    wakeLock.acquire();

		txtInternet = (TextView) findViewById(R.id.tvStatusInternetConnection);
		txtBattery = (TextView) findViewById(R.id.tvStatusBattery);
		txtCardStatus = (TextView) findViewById(R.id.tvStatusSD);
		txtUSBStatus = (TextView) findViewById(R.id.tvStatusUSB);
		txtInterStatus = (TextView) findViewById(R.id.tvStatusInternal);
		txtFirmware = (TextView) findViewById(R.id.tvStatusFirmware);
		findViewById(R.id.btnUpgrade).setOnClickListener(this);
		findViewById(R.id.btnReboot).setOnClickListener(this);
		findViewById(R.id.btnDefault).setOnClickListener(this);

    	// The same dialog is shown again by rebootDevice and factoryResetDevice, which change its
    	// text through txtText.
    	myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		txtText = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		myProgress.show();
		// The Device queries run here rather than on the UI thread; results reach the views only
		// through the handler post at the end.
		new Thread(new Runnable() {
	        public void run() 
	        {
				// 1. link status
	        	if( Device.isTOGOBox() )
	        	{
	        		String ssid = com.zendavel.qsync.TOGODrive.utils.Utilities.getCurrentSsid(SettingStatus.this);
	        		linkStatus = "Connected (" + ssid + ")";
	        		
	        		// 2. internet status
	        		HashMap wan_infos = Device.getWANInfo();
	        		// When no WAN info comes back, internetStatus keeps its empty default.
	        		if(wan_infos != null)
	        		{
	        			String wan_prototype = wan_infos.get("wan_prototype").toString().trim();
	        			// "pppoe" is matched case-insensitively, "dhcp" and "static" exactly. Any
	        			// other value counts as USB internet: "iphone" gives "iPhone / iPad",
	        			// "htc" gives "Android", and anything else gives "3G / 4G USB".
	        			if (wan_prototype.equals("dhcp") || wan_prototype.equals("static") || wan_prototype.equalsIgnoreCase("pppoe"))
	        				internetStatus = getString(R.string.wired_internet) + " (" + wan_prototype + ")";
	    					
	        			else if (wan_prototype.equals("wisp"))
	        				internetStatus = getString(R.string.wireless_internet) + " (" + wan_infos.get("wan_wisp_ssid") + ")";
	        			
	        			else
	        				internetStatus = getString(R.string.usb_internet) + " (" + (wan_prototype.equals("iphone") ? "iPhone / iPad" : (wan_prototype.equals("htc") ? "Android" : "3G / 4G USB")) + ")";
	        		}
	        		
	        		// 3. baterry status
	        		int baterry = Device.getBaterryStatus();
	        		
	        		// For the value compared here, a warning is shown instead of a reading, and
	        		// baterryStatus stays empty.
	        		if(baterry == 1234567890)
	        		{
	        			Device.showWarningConnectTOGOBox(SettingStatus.this);
	        		}
	        		else
	        		baterryStatus = baterry + "% (" + (Device.isCharging() ? getString(R.string.charging) : getString(R.string.not_charging)) + ")";
	        		
	        		// 4. storage status
	            	HashMap storage_infos = Device.getStorageInfo();
	            	
	            	// Unboxing a missing key, or a null storage_infos, throws inside this try, so
	            	// the USB text falls back to "". A state of 1 formats the two KB values as
	            	// "free/total". Any state other than 0, -1, 1 or 2 also gives "".
	            	try {
				    	if(((Long)storage_infos.get("usb")) == 0)
				    		usbStatus = getString(R.string.not_plugged);
				    	else if(((Long)storage_infos.get("usb")) == -1)
				    		usbStatus = getString(R.string.not_support);
				    	else if(((Long)storage_infos.get("usb")) == 1)
				    		usbStatus = Utilities.readableFileSizeFromKB((Long)storage_infos.get("usb_free")) + "/" + Utilities.readableFileSizeFromKB((Long)storage_infos.get("usb_total"));
				    	else if(((Long)storage_infos.get("usb")) == 2)
				    		usbStatus = getString(R.string.read_only);
				    	else
				    		usbStatus = "";
	            	}
					catch (Exception e) 
					{
						usbStatus = "";
					}

	            	// Same mapping as the USB block, applied to the card keys.
	            	try {
				    	if(((Long)storage_infos.get("card")) == 0)
				    		cardStatus = getString(R.string.not_plugged);
				    	else if(((Long)storage_infos.get("card")) == -1)
				    		cardStatus = getString(R.string.not_support);
				    	else if(((Long)storage_infos.get("card")) == 1)
				    		cardStatus = Utilities.readableFileSizeFromKB((Long)storage_infos.get("card_free")) + "/" + Utilities.readableFileSizeFromKB((Long)storage_infos.get("card_total"));
				    	else if(((Long)storage_infos.get("card")) == 2)
				    		cardStatus = getString(R.string.read_only);
				    	else
				    		cardStatus = "";
	            	}
					catch (Exception e) 
					{
						cardStatus = "";
					}

	            	// Same mapping again, applied to the internal-storage keys.
	            	try {
				    	if(((Long)storage_infos.get("inter")) == 0)
				    		interStatus = getString(R.string.not_plugged);
				    	else if(((Long)storage_infos.get("inter")) == -1)
				    		interStatus = getString(R.string.not_support);
				    	else if(((Long)storage_infos.get("inter")) == 1)
				    		interStatus = Utilities.readableFileSizeFromKB((Long)storage_infos.get("inter_free")) + "/" + Utilities.readableFileSizeFromKB((Long)storage_infos.get("inter_total"));
				    	else if(((Long)storage_infos.get("inter")) == 2)
				    		interStatus = getString(R.string.read_only);
				    	else
				    		interStatus = "";
	            	}
					catch (Exception e) 
					{
						interStatus = "";
					}
				    
					// 5. get current firmware version
				    currentFirmware = Device.getFirmwareVersion();
	        	}
	        	else
	        	{
	        		linkStatus = "Disconnected";
	        	}
	        	
	        	// Runs after every query above has finished, so the views read fully assigned
	        	// strings.
	        	handler.post(new Runnable() {					
            		public void run() 
            		{
            			// close progress dialog
            			myProgress.cancel();
            			
        				// put status
            			txtInternet.setText(internetStatus);
            			txtBattery.setText(baterryStatus);
            			txtCardStatus.setText(cardStatus);
            			txtUSBStatus.setText(usbStatus);
            			txtInterStatus.setText(interStatus);
            			txtFirmware.setText(currentFirmware);

            			// linkStatus is only "Disconnected" when isTOGOBox returned false, so this
            			// dialog is shown only when no device was found.
            			if( linkStatus.equals("Disconnected") )
            			{
							com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SettingStatus.this);
							builder.setTitle(R.string.qgenie_is_not_found);
							builder.setMessage(R.string.please_check_qgenie_is_turned_on);
							builder.setCancelable(false);
							builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builder.show();
            			}
            		}
        		});
	        }
	    }).start();
		
		if (mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled( true );
			mActionBar.setHomeButtonEnabled( true );
			mActionBar.setTitle( R.string.status );
		}

		return true;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		if( wakeLock != null && !wakeLock.isHeld() )
			wakeLock.acquire();
	}

	@Override
	public void onPause() 
	{
		if( wakeLock != null && wakeLock.isHeld() )
			wakeLock.release();
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		// This release balances the acquire in initMainFrameControl or onResume.
		if( wakeLock != null && wakeLock.isHeld() )
			wakeLock.release();
		super.onDestroy();
	}
	
	@Override
	protected int getIdMainContentLayout() 
	{
		return R.layout.activity_status;
	}
	
	@Override
	protected boolean processBackPressed() 
	{
		return false;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The connection info is read here, but its result is not used by this method.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.getConnectionInfo().getIpAddress();
		
		final com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(this);
		alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
		alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		// Without a network, the "cannot communicate" dialog is shown directly and no worker
		// thread starts.
		if( QCL_NetworkCheck.networkIsAvailable(this) )
		{
			// Copied into a final local so the runnables below can read which button was pressed.
			final int id = v.getId();
			new Thread(new Runnable() {
			public void run()
			{
			try 
			{
				// The probe blocks for up to 10000 ms, which is why it runs on a worker thread. If
				// it throws, the exception is only printed and the chosen action still runs below.
				if( !Device.isTOGOBoxWithTimeout(10000) )
				{
					handler.post(new Runnable() {
						public void run()
						{
							alertDialog.show();
						}
					});
					return;
				}
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// The dialogs and FirmwareUpdate are created on the UI thread through the handler.
			handler.post(new Runnable() {
			public void run()
			{
			switch (id) 
			{
				case R.id.btnUpgrade:
					// currentFirmware is whatever the status thread stored. It is still "" if that
					// thread has not finished or found no device.
					FirmwareUpdate firmware = new FirmwareUpdate(SettingStatus.this, currentFirmware);
					firmware.startFirmwareCheck();
					break;
		
				case R.id.btnReboot:
					// Reboot needs one confirmation; OK starts rebootDevice.
					com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SettingStatus.this);
					builder.setMessage(R.string.reboot_tgb);
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							rebootDevice();
						}
					});
					builder.show();
					break;
		
				case R.id.btnDefault:
		
					// Factory reset needs two confirmations. The second dialog puts cancel on the
					// positive button and confirm on the negative one, so its buttons sit in
					// reverse order from the first.
					com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder builderDefult = new CustomAlertDialogBuilder(SettingStatus.this);
					builderDefult.setMessage(R.string.default_tgb);
					builderDefult.setCancelable(false);
					builderDefult.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builderDefult.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
							CustomAlertDialogBuilder builderDefultConfirm = new CustomAlertDialogBuilder(SettingStatus.this);
							builderDefultConfirm.setMessage(R.string.all_settings_on_qgenie_will_be_lost_and_back_to_default);
							builderDefultConfirm.setCancelable(false);
							builderDefultConfirm.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builderDefultConfirm.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.cancel();
									factoryResetDevice();
								}
							});
							builderDefultConfirm.show();
						}
					});
					builderDefult.show();
					break;
			}
			}
			});
			}
			}).start();
		}
		else
		{
			alertDialog.show();
			return;
		}
	}
	
	/**
	 * Shows the progress dialog, fires the reboot request on its own thread, and after 15000 ms
	 * replaces the progress with a message. Dismissing that message ends this screen and opens the
	 * server login.
	 */
	private void rebootDevice()
	{		
		// Called from the UI thread, runOnUiThread runs this at once, so the progress text is set
		// before the device call is started.
		runOnUiThread(new Runnable() {				
			public void run() 
			{
				txtText.setText(getResources().getString(R.string.rebooting)+"...");
				myProgress.show();
			}
		});
		
		// The result of the reboot call is not checked. The progress dialog closes after 15000 ms
		// either way, unless the screen is gone by then.
		new Thread(new Runnable() {
			public void run() 
			{
				// This call blocks, so it is kept off the UI thread.
				Device.rebootDeviceWithTimeout(10000);
			}
		}).start();

		// Created on the UI thread, since this method is reached from a dialog click, so the
		// delayed runnable runs there too.
		new Handler().postDelayed(new Runnable(){
			public void run() 
			{
				// The screen was turned or left during the wait: it has no window for the dialog
				if (isDestroyed())
					return;
				myProgress.dismiss();
				com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder builderReboot = new CustomAlertDialogBuilder(SettingStatus.this);
				builderReboot.setMessage(R.string.rebooting_togobox_please_wait);
				builderReboot.setCancelable(false);
				builderReboot.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
						// The activity is finished before the login screen starts; CLEAR_TOP with
						// NEW_TASK makes the login screen the top of the task.
						finish();
						
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(SettingStatus.this, ServerLoginActivity.class);
						startActivity(intent);
					}
				});
				builderReboot.show();
			}
		}, 15000);

	}
	
	/**
	 * Follows the same steps as rebootDevice: progress dialog, device request on a worker thread,
	 * then a message after 15000 ms that leads back to the server login. Only the texts and the
	 * device call differ.
	 */
	private void factoryResetDevice()
	{		
		runOnUiThread(new Runnable() {				
			public void run() 
			{
				txtText.setText(getResources().getString(R.string.wating)+"...");
				myProgress.show();
			}
		});
		
		new Thread(new Runnable() {
			public void run() 
			{
				// This reset request blocks, so it runs on its own thread; as with reboot, its
				// result is not read.
				Device.factoryResetDeviceWithTimeout(10000);
			}
		}).start();

		// The wait is fixed and does not depend on when the reset request returns.
		new Handler().postDelayed(new Runnable(){
			public void run() 
			{
				// The screen was turned or left during the wait: it has no window for the dialog
				if (isDestroyed())
					return;
				myProgress.dismiss();
				com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder builderReboot = new CustomAlertDialogBuilder(SettingStatus.this);
				builderReboot.setMessage(R.string.restore_all_togobox_settings_to_default);
				builderReboot.setCancelable(false);
				builderReboot.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
						// Same exit as after a reboot: finish this screen, then open the server
						// login in a cleared task.
						finish();
						
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(SettingStatus.this, ServerLoginActivity.class);
						startActivity(intent);
					}
				});
				builderReboot.show();
			}
		}, 15000);

	}
}
