/*
 * Lets the user pick a wireless security mode and key for the device and send them to it. On setup
 * it shows a progress dialog, reads the current WLAN info on a worker thread, and back on the UI
 * thread through the Handler records the SSID and selects the spinner entry for the stored mode.
 * The done action runs saveSetting, which maps the spinner position to a mode string, checks the
 * key and its retyped copy unless the mode is "disabled", then calls submitChangeWireless. That
 * method checks the device and sends the SSID, mode and key from another worker, posting every
 * result back through the Handler. The fields ssidName, secMode and key are written on the UI
 * thread and read by those workers.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingWiFiSecurity extends CommonActionBarActivity{
	Activity activity;
	String ssidName = "";
	String secMode = "";
	String oldSecMode = "";
	String key = "";
	String retypeKey = "";
	Spinner spSecMode;
	EditText edtKey;
	EditText edtRetypeKey;
	TextView txtHint;
	LinearLayout lnPassword;
	CustomAlertDialogBuilder alertDialog;
	CustomAlertDialogBuilder passwordDialog;
	CustomAlertDialogBuilder changedDialog;
	CustomAlertDialogBuilder retypePasswordDialog;
	Dialog myProgress;
	Handler handle;
	HashMap<String, Object> wirelessInfo;
	Base64 base64;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		activity = this;
		base64 = new Base64();
		handle = new Handler();
		// Keeps the soft keyboard closed when the screen opens, even though the page holds text
		// fields.
		this.getWindow().setSoftInputMode(
		          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		spSecMode = (Spinner)findViewById(R.id.spSecMode);
		lnPassword = (LinearLayout)findViewById(R.id.lnPassword);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.wireless_security_mode_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSecMode.setAdapter(adapter);
		
		edtKey = (EditText)findViewById(R.id.etPassword);
		edtRetypeKey = (EditText)findViewById(R.id.etRetypePassword);
		spSecMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					int position, long id) {
				// Cases 0 and 1 fall through to share the WPA hint. Position 3 keeps whatever hint
				// was set last, since its password block is hidden anyway.
				switch (position) {
				case 0:					
				case 1:
					edtKey.setHint(getString(R.string.password)+" ("+getText(R.string.wpa_hint)+")");
					break;
				case 2:
					edtKey.setHint(getString(R.string.password)+" ("+getText(R.string.wep_hint)+")");
					break;				
				default:
					break;
				}
				
				// the last entry means no security, so no password is needed
				if(position == 3){
					lnPassword.setVisibility(View.GONE);
				}else{
					lnPassword.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
							
			}});
		// The read runs off the UI thread, behind the progress dialog, and is tried once more if it
		// returns null. If both fail, ssidName stays "" and the spinner keeps its default selection.
		new Thread(new Runnable(){
			public void run() {
				HashMap<String, Object> info = Device.getWLANInfoWithTimeout(10000);
				if(info==null){
					info = Device.getWLANInfoWithTimeout(10000);
				}
				final HashMap<String, Object> result = info;
				// Because handle was created on this thread, this Runnable can only run after
				// initMainFrameControl returns, so myProgress has been assigned further down by
				// then.
				handle.post(new Runnable(){
					public void run() {
						myProgress.cancel();
						wirelessInfo = result;
						if(wirelessInfo != null) {
							ssidName = wirelessInfo.get("wl_ssid").toString().trim();
							oldSecMode = wirelessInfo.get("wl_security_mode").toString().trim();
							// The mode strings map to spinner positions 0 to 3 in the same order
							// saveSetting uses to map back. A mode matching none of them leaves
							// the selection unchanged.
							if(oldSecMode.equalsIgnoreCase("psk2")){
								spSecMode.setSelection(0);
							}else if(oldSecMode.equalsIgnoreCase("psk")){
								spSecMode.setSelection(1);
							}else if(oldSecMode.equalsIgnoreCase("wep")){
								spSecMode.setSelection(2);
							}else if(oldSecMode.equalsIgnoreCase("disabled")){
								spSecMode.setSelection(3);
							}
						}
					}
				});
			}
		}).start();
		
		changedDialog = new CustomAlertDialogBuilder(SettingWiFiSecurity.this);
		// Not cancelable, so the user must press OK. OK finishes this screen and opens the login
		// activity with CLEAR_TOP and NEW_TASK, so activities above an existing login instance in
		// the task are removed.
		changedDialog.setMessage(R.string.reestablish_wireless_lan_message_security)
		.setCancelable(false)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				dialog.cancel();
				finish();
				Intent Logout_Intent = new Intent();
				Logout_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				Logout_Intent.setClass(SettingWiFiSecurity.this, ServerLoginActivity.class);
				startActivity(Logout_Intent);
			}

		});
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		myProgress.findViewById(R.id.txtdialogdelete).setVisibility(View.GONE);
		myProgress.setCancelable(false);
		myProgress.show();
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wireless_security);
		}
		return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_wifi_security;
	}
	

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.qgenie_setting_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, the done action included, is still passed to the superclass after saving.
		if(item.getItemId() == R.id.action_done)
		{
			saveSetting();			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void saveSetting(){
		
		// The default case leaves secMode at its previous value, which is "" until the first save.
		// That value then goes through the WPA key check in the else branch.
		switch (spSecMode.getSelectedItemPosition()) {
		case 0:
			secMode = "psk2";
			break;
		case 1:
			secMode = "psk";
			break;
		case 2:
			secMode = "wep";
			break;
		case 3:
			secMode = "disabled";
			break;

		default:
			break;
		}
		// For "disabled" the key fields are ignored, and key keeps its previous value, "" at
		// first, which is passed to setWLAN as it is.
		if(secMode.equals("disabled")){
			submitChangeWireless();
		}else{
			key = edtKey.getText().toString();
			retypeKey = edtRetypeKey.getText().toString();
			String validation_message = "";
			if (secMode.equals("wep")){
				// A validator result of "" means the key passed. Any other text is the message to
				// show.
				validation_message = Utilities.valid_wl_sec_wep_key(key, getApplicationContext());
			}
			else{
				validation_message = Utilities.valid_wl_sec_wpa_psk_key(key, getApplicationContext());
			}
			if(validation_message.equals("") && key.equals(retypeKey)){			
				submitChangeWireless();
			}else{
		
				CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
				// The message order is: a field empty after trimming, then a mismatch, then the
				// validator text. For example, key "abc" with retype "abd" gets the mismatch
				// message whatever the validator said.
				if(key.trim().equals("") || retypeKey.trim().equals("") ){
					
					dialog.setMessage(R.string.input_password);
				}else if(!key.equals(retypeKey)){
				dialog.setMessage(R.string.retype_password_not_same);
				}else{
				dialog.setMessage(validation_message);
				}
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {	
						dialog.cancel();
						// Focus moves only to the first empty field. A mismatch or an invalid key
						// leaves the focus where it is.
						if(key.trim().equals("")){
							edtKey.requestFocus();
						}
						else if(retypeKey.trim().equals("")){
							edtRetypeKey.requestFocus();
						}
					}
		
				});
				dialog.show();
	
			
			}
		}
		
	}
	/**
	 * This method always returns true. The outcome reaches the user only through the dialogs
	 * posted from the worker.
	 */
	private boolean submitChangeWireless(){
		// The progress dialog appears first and the device is checked off the UI thread. On failure
		// nothing is sent and an alert is shown.
		myProgress.show();
			    		    
		new Thread(new Runnable(){
			public void run() {
				// The device check waits up to 10000 ms. When it fails, setWLAN is never called.
				if(!Device.isTOGOBoxWithTimeout(10000)){
					handle.post(new Runnable(){
						public void run() {
							// The posted Runnable can run after the activity has been destroyed.
							// Showing a dialog then would have no window, so it returns early.
							if (isDestroyed())
								return;
							myProgress.cancel();
							alertDialog = new CustomAlertDialogBuilder(SettingWiFiSecurity.this);
							alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
							alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}

							});
							alertDialog.show();
						}
					});
					return;
				}
				if (!Device.setWLAN(ssidName, secMode, key)) {
					// The device did not take the change: say so, not that it changed
					handle.post(new Runnable(){
						public void run() {
							if (isDestroyed())
								return;
							myProgress.cancel();
							new CustomAlertDialogBuilder(SettingWiFiSecurity.this).setMessage(R.string.cannot_communicate).setNegativeButton(R.string.ok, null).show();
						}
					});
					return;
				}
				
				// give the device time to re-establish the wireless LAN
				handle.postDelayed(new Runnable(){
					public void run() {
						// The page was turned or left during the wait: it has no window for the dialog
						if (isDestroyed())
							return;
						myProgress.cancel();
						changedDialog.show();
					}
				}, 15000);

			}			
		}).start();
		
		
		
		return true;
	}
	
	@Override
	protected boolean processBackPressed() {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (4 == event.getKeyCode()) {
			setResult(RESULT_OK);
			SettingWiFiSecurity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
}
