/*
 * Shows the settings menu for a device reached on the local network. newIntent packs the host
 * name, IP, port and other connection values into extras, and initMainFrameControl copies them
 * into static fields on Utilities and Device before it builds the list. checkIsToGoBox then probes
 * the device on a worker thread and enables the list only if the probe succeeds; on failure, or
 * with no network, it shows an alert. Tapping a row starts the matching settings screen, and the
 * device and admin password screens also receive the selected server.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.adapter.AdapterFragment;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.hotspot.AndroidHotspotActivity;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.ArrayList;

public class SettingActivity extends CommonActionBarActivity {
	/**
	 * Points at the most recently initialised instance; set in initMainFrameControl and cleared
	 * in onDestroy.
	 */
	public static Activity activity;
    private boolean mIsTogobox = false;

	public static Intent newIntent(
            Activity activity,
            String hostName,
            String ip,
            int port,
            String webPort,
            String lanMac){
	    Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("HostName", hostName);
        intent.putExtra("IP", ip);
        // The port travels as a String because initMainFrameControl reads every extra with
        // getString; for example, 8080 becomes "8080".
        intent.putExtra("port", Integer.valueOf(port).toString());
        intent.putExtra("WebPort", webPort);
        intent.putExtra("WebURL", "http://"+ip);
        intent.putExtra("LanMAC", lanMac);
        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Clear the static reference only if it still points here, so that a newer instance which
		// set it in initMainFrameControl is not wiped out when an older one is destroyed.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_setting;
	}
	@Override
	protected boolean processBackPressed() {
		return false;
	}
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
	    super.initMainFrameControl(savedInstanceState);
		activity = this;
		// The extras come from newIntent, and each one is copied into shared static fields on
		// Utilities and Device; an empty value stays empty.
		Bundle extras = getIntent().getExtras();

		Utilities.HostName = extras.getString("HostName").length() != 0 ? extras.getString("HostName") : "";
		Device.DriveIP = extras.getString("IP").length() != 0 ? extras.getString("IP") : "";
		Utilities.HostPort = extras.getString("port").length() != 0 ? extras.getString("port") : "";
		Device.DriveWebPort = extras.getString("WebPort").length() != 0 ? extras.getString("WebPort") : "";
		Device.DriveWebURL = extras.getString("WebURL").length() != 0 ? extras.getString("WebURL") : "";
		Device.DriveMacAddr = extras.getString("LanMAC").length() != 0 ? extras.getString("LanMAC") : "";
		
		// The list is filled first, so the probe result from checkIsToGoBox enables or disables a
		// populated list.
		createContentOfListView();
		checkIsToGoBox();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.qbu_settings);
        }
        return true;
	}

	/**
	 * Builds two index-aligned lists of labels and icons, so row n shows array[n] with imageId[n].
	 * The click switch below relies on this same order.
	 */
	private void createContentOfListView() {
		final ArrayList<String> array = new ArrayList<String>();
		final ArrayList<Integer> imageId = new ArrayList<Integer>();
		
		array.add(getString(R.string.device));
		imageId.add(R.drawable.icon_device);

		array.add(getString(R.string.admin_password));
		imageId.add(R.drawable.icon_admin_pw);
		
		array.add(getString(R.string.wireless_security));
		imageId.add(R.drawable.icon_security);
		
		array.add(getString(R.string.internet));
		imageId.add(R.drawable.icon_internet);
		
		array.add(getString(R.string.status));
		imageId.add(R.drawable.icon_status);

        array.add(getString(R.string.hotspot_link));
        imageId.add(R.drawable.icon_hotspot);
		
		AdapterFragment adapter = new AdapterFragment(array,imageId,this) {
			
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated on every call and convertView is not reused; the list has
                // six fixed rows.
                convertView = inflater.inflate(R.layout.adapter_file_exploser, null);
                ((TextView) convertView.findViewById(R.id.tvFileName)).setText(array.get(pos));
                ((ImageView) convertView.findViewById(R.id.imvIcon)).setBackgroundResource(imageId.get(pos));
                
        		return convertView;
        	}
		};
		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent addIntent = null;
				
				// Positions follow the add order above: 0 device, 1 admin password, 2 wireless
				// security, 3 internet, 4 status, 5 hotspot. Reordering the rows means reordering
				// these cases.
				switch (position) {
				case 0:
					addIntent = new Intent(SettingActivity.this, SettingDevice.class);
					// Only the device and admin password screens get the selected server, which
					// they update and save after a change.
					addIntent.putExtra("server", SelServer);
					break;
				case 1:
					addIntent = new Intent(SettingActivity.this, SettingAdminPassword.class);
					addIntent.putExtra("server", SelServer);
					break;
				case 2:
					
					addIntent = new Intent(SettingActivity.this, SettingWiFiSecurity.class);
					break;
				case 3:
					addIntent = new Intent(SettingActivity.this, SettingInternetSetup.class);
					
					break;
				case 4:
					addIntent = new Intent(SettingActivity.this, SettingStatus.class);
					break;
                case 5:
                    addIntent = new Intent(SettingActivity.this,AndroidHotspotActivity.class);
                    break;
				default:
					break;
				}
				startActivity(addIntent);
			}
		});
	}
	/**
	 * Resets the flag and shows a progress dialog. If a network is available, it probes the device
	 * on a worker thread for up to 30000 ms, then returns to the UI thread to enable or disable
	 * the list and report a failure.
	 */
	private void checkIsToGoBox() {
		try {
			mIsTogobox = false;
			final WifiManager wifiManager = 
				    (WifiManager)getSystemService(Context.WIFI_SERVICE); 
			final int ip = wifiManager.getConnectionInfo().getIpAddress();
			showProgressDialog(true, false, true, null);
            if(QCL_NetworkCheck.networkIsAvailable(this)) {
                // The probe can block for up to 30 s, so it runs off the UI thread; mIsTogobox is
                // written here and read in the posted Runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utilities.setBaseURI();
                            Device.setStrictMode();
                            if (Device.isTOGOBoxWithTimeout(30000)) {
                                mIsTogobox = true;
                            }
                            // View and dialog work must happen on the UI thread, so the result is
                            // applied through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ListView list = (ListView) findViewById(R.id.listView);
                                    // The list stays disabled when no device answered, so no
                                    // settings screen can be opened.
                                    list.setEnabled(mIsTogobox);
                                    showProgressDialog(false, false, true, null);
                                    if (mIsTogobox == false) {
                                        CustomAlertDialogBuilder AlertDialog = new CustomAlertDialogBuilder(SettingActivity.this);
                                        AlertDialog.setTitle(R.string.qgenie_is_not_found);
                                        AlertDialog.setMessage(R.string.please_check_qgenie_is_turned_on);
                                        // Back and outside taps cannot dismiss this alert; only OK
                                        // closes it.
                                        AlertDialog.setCancelable(false);
                                        AlertDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                        AlertDialog.show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showProgressDialog(false, false, true, null);
                        }
                    }
                }).start();
            } else {
                showProgressDialog(false, false, true, null);
                CustomAlertDialogBuilder AlertDialog = new CustomAlertDialogBuilder(this);
                AlertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
            	AlertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog.show();
            }
		} catch (Exception e) {
			e.printStackTrace();
			showProgressDialog(false, false, true, null);
		}
	}
}
