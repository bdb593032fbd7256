/*
 * Shows the phone's Wi-Fi hotspot state, SSID and password in a three-row list, lets the user edit
 * the SSID and key, and either pairs the drive with the hotspot or turns the hotspot off. At start
 * a ClientScanner looks for the drive in the ARP table and puts the button into enable or disable
 * mode. Connecting checks the stored hotspot configuration, hands it to Device.setWISPNew on a
 * background thread, enables the hotspot, and then polls the ARP table every three seconds until
 * the drive shows up or a two-minute timeout fires. The hidden WifiManager hotspot methods are
 * reached through reflection. Listeners share state through fields: EDIT_TYPE and editText for
 * editing, and connected, timeoutFlag and indicatorDialog for pairing.
 */
package com.zendavel.qsync.TOGODrive.hotspot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class AndroidHotspotActivity extends CommonActionBarActivity{
	/**
	 * Row titles in a fixed order (status, SSID, password). getView and the click handler rely on
	 * the positions 0, 1 and 2.
	 */
	private ArrayList<String> array = new ArrayList<String>();
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private WifiManager wifiManager;
	private String status, ssid, key;
	private final static int EDIT_ID_TYPE = 1;
	private final static int EDIT_PW_TYPE = 2;
	/**
	 * Holds the clicked row position. Row 1 equals EDIT_ID_TYPE, so any other value is treated as
	 * a password edit in saveConfigOnClickListener.
	 */
	private int EDIT_TYPE = 1;
	private boolean timeoutFlag = false;
	private boolean connected = false;
	private EditText editText;
	private Dialog indicatorDialog;
	/**
	 * 2 * 60 * 1000 = 120000 ms before an unfinished pairing is marked as timed out.
	 */
	private final long TIMEOUT = 2 * 60 * 1000;
	/**
	 * Pause between ARP polls. Each poll also spends up to 500 ms per ARP entry on reachability
	 * probes, so a pairing gets at most about 40 polls before the timeout.
	 */
	private final long ARP_POST_DELAY = 3 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);

		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		// Held while the screen is in the foreground; the acquire and the release must stay paired.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
	    wakeLock.acquire();

	    wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
	    Button button = (Button)findViewById(R.id.connectButton);
	    button.setOnClickListener(connectButtonOnClickListener);
		// The startup scan decides the button mode. A client whose MAC matches the drive's means
		// the hotspot is already serving the drive, so the button switches to disable mode.
		ClientScanner scanner = new ClientScanner(this);
		scanner.isClientConnected(Device.DriveMacAddr, new ClientScanner.FinishDetectListener() {
			@Override
			public void didFinishDetectConnect(ClientScanner.Client client) {
				Button button = (Button)findViewById(R.id.connectButton);
				if(client == null){
					button.setText(R.string.enable_hotspot);
					button.setOnClickListener(connectButtonOnClickListener);

					status = getString(R.string.inactive);

				} else {
					button.setText(R.string.disable_hotspot);
			        button.setOnClickListener(disconnectButtonOnClickListener);
			        status = getString(R.string.active);

				}
				setContentOfList();
			}
		});

	    if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.hotspot_link);
		}

		return true;
	}

	  @Override
	protected void onResume() {
		super.onResume();
		// The isHeld guard matters because a wake lock is reference-counted by default.
		// initMainFrameControl has already acquired it, and a second acquire would need two
		// releases.
		if (!wakeLock.isHeld()) wakeLock.acquire();
		// The list is rebuilt on every resume, so a hotspot configuration changed elsewhere shows
		// up here.
		setContentOfList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing on pause lets the screen dim while the activity is in the background. onResume
		// acquires it again.
		if (wakeLock.isHeld()) wakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wakeLock.isHeld()) wakeLock.release();
	}

	private void setContentOfList(){
		WifiConfiguration configuration = getWifiApConfiguration();
		// A missing configuration, or a null SSID or key, is kept as "" so getView and the click
		// handler can call length() on it.
		ssid = (configuration == null || configuration.SSID == null)? "": configuration.SSID;
		key = (configuration == null || configuration.preSharedKey == null)? "": configuration.preSharedKey;

		// Clears the old rows before re-adding them, so repeated calls do not grow the list beyond
		// three entries.
		if(array.size() != 0 ) array.removeAll(array);

		array.add(getString(R.string.status_hotspot));
		array.add(getString(R.string.hotspot_id));
		array.add(getString(R.string.password));

		ListView listView = (ListView)findViewById(R.id.listView);
		// A new adapter is set each time. It reads the status, ssid and key fields when rows are
		// drawn.
		listView.setAdapter(new Adapter());
	    listView.setOnItemClickListener(listViewOnItemClickListener);
	}

	public class Adapter extends BaseAdapter{
		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) AndroidHotspotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and contentView is not reused.
			View view = inflater.inflate(R.layout.adapter_hotspot, null);
			TextView textView = (TextView)view.findViewById(R.id.title);
			textView.setText(array.get(position));

			TextView info = (TextView)view.findViewById(R.id.tvFileName);

			switch (position) {
				case 0:
					info.setText(status);
					break;

				case 1:
					info.setText(ssid);
					break;

				case 2:
					// An empty key means no password is set. The row is greyed out and its info
					// text keeps the layout default.
					if(key.length() == 0) {
						view.setBackgroundColor(Color.LTGRAY);
						break;
					}

					// Only the word for "set" is shown, never the key itself.
					info.setText(R.string.set);
					break;

				default:
					break;
			}
			return view;
		}
	}

	AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The status row cannot be edited.
			if(position == 0) return;
			// Stored so the save listener knows which field the shared editText holds.
			EDIT_TYPE = position;
			editText = new EditText(AndroidHotspotActivity.this);
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			builder.setView(editText);
			builder.setCancelable(false);

			if(position == 1){
				builder.setTitle(R.string.hotspot_id);
				editText.setText(ssid);
			} else {
				// No dialog opens for the password row while the key is empty, which matches the
				// greyed-out row.
				if(key.length() == 0) return;

				builder.setTitle(R.string.password);
				editText.setText(key);
			}
			builder.setPositiveButton(R.string.ok, saveConfigOnClickListener);
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	};

	DialogInterface.OnClickListener saveConfigOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The edit dialog closes first. The builder created next is only shown if validation
			// fails.
			dialog.cancel();

			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			builder.setPositiveButton(R.string.ok, null);
			builder.setCancelable(false);

			boolean isValid = false;

			if(EDIT_TYPE == EDIT_ID_TYPE){
				isValid = isIdValid(editText.getText().toString());
				builder.setMessage(R.string.invalid_hotspot_id);

			} else {
				isValid = isPwValid(editText.getText().toString());
				builder.setMessage(R.string.invalid_hotspot_pw);
			}

			if(!isValid){
				builder.show();
				return;

            }

            WifiConfiguration wifiConfiguration = getWifiApConfiguration();
            // If the configuration cannot be read, the edit is dropped without a message.
            if (wifiConfiguration == null) return;

 			if(EDIT_TYPE == EDIT_ID_TYPE) {
				wifiConfiguration.SSID = editText.getText().toString();
			} else {
				wifiConfiguration.preSharedKey = editText.getText().toString();
			}

			// After the write the list is re-read, so it shows whatever the platform now returns
			// rather than the typed text.
			setWifiApConfiguration(wifiConfiguration);
			setContentOfList();
		}
	};

  private boolean isIdValid(String str) {

		// Matches any character that is not an ASCII letter or digit. An empty string contains
		// none, so it passes here; the connect handler rejects an empty SSID on its own. Example:
		// "my_net" fails on '_', "MyNet2" passes.
		Pattern p = Pattern.compile("[^a-zA-Z0-9]");

		boolean found = p.matcher(String.valueOf(str)).find();
		return !found;
	}

	private boolean isPwValid(String pwStr){

		if ((pwStr == null) || (pwStr.length() == 0)) {
			return false;
		}

		// Length must be 8 to 64 characters. For example, "abc" fails at 3 characters and
		// "abcdefgh" passes at 8.
		if ((pwStr.length() < 8) || (pwStr.length() > 64)) {
			return false;
		}
		// Only ASCII characters are accepted
		for (int i = 0; i < pwStr.length(); i++) {
			char ch = pwStr.charAt(i);
			if (ch < 0x00 || ch > 0x7f) return false;
		}

		return true;
	}

	View.OnClickListener disconnectButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			builder.setMessage(R.string.will_be_turned_off_hotspot);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					initIndicatorView(getString(R.string.disconnecting));
					// Turns the hotspot off and then turns normal Wi-Fi back on, both on the UI
					// thread. setWiFiApEnable logs any reflection error without reporting it, and
					// the success dialog follows straight after.
					setWiFiApEnable(false);
					wifiManager.setWifiEnabled(true);

					CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
					builder.setMessage(R.string.success);
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							backToLoginPage();
						}
					});
					// The progress dialog opened just above is closed before the result is shown.
					if (indicatorDialog != null) indicatorDialog.dismiss();
					builder.show();
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	};

  /**
   * Shows a progress dialog that cannot be cancelled. It is kept in indicatorDialog and dismissed
   * when the result is shown.
   */
  private void initIndicatorView(String str){
		Dialog dialog = new Dialog(this);
		// Stored so the disconnect handler and checkArpTable can dismiss it once a result is
		// ready.
		indicatorDialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_progress);
        ((TextView)dialog.findViewById(R.id.txtdialogdelete)).setText(str);
        dialog.setCancelable(false);
        dialog.show();
	}

	View.OnClickListener connectButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final WifiConfiguration wifiConfiguration = getWifiApConfiguration();
			// A null configuration means the reflective read failed. Pairing stops with a failure
			// message.
			if (wifiConfiguration == null) {
				CustomAlertDialogBuilder errorBuilder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
				errorBuilder.setMessage(R.string.connection_failed);
				errorBuilder.setPositiveButton(R.string.ok, null);
				errorBuilder.show();
				return;
			}
			final String secMode = getAuthType(wifiConfiguration);
			// These locals shadow the fields and are read fresh from the platform configuration
			// for this attempt.
			final String ssid 	 = wifiConfiguration.SSID 		 == null? "": wifiConfiguration.SSID;
			final String key 	 = wifiConfiguration.preSharedKey == null? "": wifiConfiguration.preSharedKey;
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			builder.setPositiveButton(R.string.ok, null);
			builder.setCancelable(false);

			if( (ssid.length() == 0) || !isIdValid(ssid)) {
				builder.setMessage(R.string.invalid_hotspot_id);
				builder.show();
				return ;
			}

			// Only an open network ("disabled") skips the key check. The psk, psk2 and wep modes
			// all need a valid key.
			if(!secMode.equalsIgnoreCase("disabled")){
				if( (key.length() == 0) || !isPwValid(key)){
					builder.setMessage(R.string.invalid_hotspot_pw);
					builder.show();
					return;
				}
			}

			initIndicatorView(getString(R.string.pairing));
			// The key is sent Base64-encoded using the platform default charset. For example,
			// "abcdefgh" becomes "YWJjZGVmZ2g=".
			final String pw = new String(new Base64().encode(key.getBytes()));

			final HashMap<String, Object> info = new HashMap<String, Object>();
			info.put("wisp_ssid",	 ssid);
			// BSSID, channel and extension channel are sent empty; only the SSID is filled.
			info.put("wisp_bssid",	 "");
			info.put("wisp_channel", "");
			info.put("wisp_extch",	 "");

			setupWISP(info, secMode, pw, "aes");

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 120000 ms, a pairing that has not connected yet is marked as timed
					// out. The next poll in checkArpTable then reports failure.
					if(!connected) timeoutFlag = true;
				}
			}, TIMEOUT);

			// Polling starts at once, while the setupWISP thread may still be configuring the
			// drive and enabling the hotspot.
			checkArpTable();
		}
	};

	private void setupWISP(final HashMap<String, Object> hashMap, final String secMode, final String pw , final String encryptMethod){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The drive is configured first and the hotspot is enabled afterwards, in that
				// order, on the same background thread.
				Device.setWISPNew(hashMap, secMode, pw, encryptMethod);
				setWiFiApEnable(true);
		}});
		t.start();
	}

    private WifiConfiguration getWifiApConfiguration(){
        try {
            // getWifiApConfiguration is looked up by name on the runtime WifiManager class. Any
            // exception is logged and turned into null, which every caller checks.
            final Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration)method.invoke(wifiManager);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void setWifiApConfiguration(WifiConfiguration wifiConfiguration){
		try {
			wifiManager.getClass().getMethod("setWifiApConfiguration", android.net.wifi.WifiConfiguration.class).invoke(wifiManager, wifiConfiguration);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void setWiFiApEnable(boolean enable){
		try {
			// Turning on the hotspot first switches off normal Wi-Fi. Turning it off leaves Wi-Fi
			// alone, and the disconnect handler re-enables Wi-Fi itself.
			if(enable) wifiManager.setWifiEnabled(false);
			// The hotspot is switched with the configuration as it is stored now, read again
			// through getWifiApConfiguration.
			wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifiManager, getWifiApConfiguration(), enable);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private String getAuthType(WifiConfiguration conf) {
		// A non-null key gives "psk" when any of the WPA_PSK, WPA_EAP or IEEE8021X bits is set,
		// and "psk2" otherwise. Without a key, SHARED auth gives "wep" and anything else gives
		// "disabled".
		if (conf.preSharedKey != null) {
			if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
				return "psk";
			}
			if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
				return "psk";
			}
			if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
				return "psk";
			}
			return "psk2";
		}
		else if (conf.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
			return "wep";
		}
		else {
			return "disabled";
		}
	}

	private void checkArpTable(){

		// Either flag ends polling. The result dialog replaces the progress dialog, and its OK
		// button leads to the login page.
		if(timeoutFlag || connected){

			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					backToLoginPage();
				}
			});
			builder.setCancelable(false);

			if(connected){
				builder.setMessage(R.string.pairing_success);
			} else if(timeoutFlag){
				builder.setMessage(R.string.pairing_not_success);
			} else {
				builder.setMessage(R.string.connection_failed);
			}

			if (indicatorDialog != null) indicatorDialog.dismiss();
			builder.show();

		} else {
			ClientScanner scanner = new ClientScanner(this);
			scanner.isClientConnected(Device.DriveMacAddr, new ClientScanner.FinishDetectListener() {
				@Override
				public void didFinishDetectConnect(ClientScanner.Client client) {
					// A match found after the timeout is ignored, so a late connection cannot turn
					// a reported failure into success.
					if ((client != null) && !timeoutFlag) {
						connected = true;
					}

					// The next poll is always scheduled. The flags checked at the top of
					// checkArpTable are what stop the loop.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkArpTable();
						}
					}, ARP_POST_DELAY);
				}
			});
		}

	}

	private void backToLoginPage() {
		Intent i = new Intent();
		// CLEAR_TOP removes activities above an existing login screen. The drive's MAC goes along
		// under "qgenieLanMac".
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(AndroidHotspotActivity.this, ServerLoginActivity.class);
		i.putExtra("qgenieLanMac", Device.DriveMacAddr);
		startActivity(i);
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_android_hotspot;
	}

	@Override
	protected boolean processBackPressed()
	{
		return false;
	}
}
