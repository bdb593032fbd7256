/*
 * Shows the device's internet connection as a three-row list (wired, wireless, USB) and opens the
 * matching setup screen when a row is tapped. While the screen is resumed, a Timer triggers
 * loadInternetSetting every 8000 ms. Each run queries Device on a fresh thread, retrying up to
 * three times, and posts a rebuilt adapter to the UI thread through handler. If the third try
 * still gets no answer, a non-cancelable dialog stops the refresh and its OK closes the screen. A
 * setup screen that returns RESULT_OK closes this screen as well.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.adapter.AdapterInternetSetting;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.common.CommonActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SettingInternetSetup extends CommonActionBarActivity
{
	ListView listView;
	Button back;
	
	HashMap<String, String> info;
	ArrayList<HashMap<String, String>> items;
	AdapterInternetSetting adapter;
	String prototype = "";
	
	Timer autoRefresh;
	TimerTask refreshTask;
	
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread;
	 * onDestroy removes any that are still pending.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState)
	{
		super.initMainFrameControl(savedInstanceState);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions follow the order of the rows built in loadInternetSetting: 0 wired, 1
				// wireless, 2 USB. All three use request code 1, which onActivityResult does not
				// check.
				switch (position) {
					case 0:
						Intent intent = new Intent(SettingInternetSetup.this, SettingInternetSetupEthernet.class);
						startActivityForResult(intent, 1);
						break;
					
					case 1:
						intent = new Intent(SettingInternetSetup.this, SettingInternetSetupWISP.class);
						startActivityForResult(intent, 1);
						break;
					
					case 2:
						intent = new Intent(SettingInternetSetup.this, SettingInternetSetupUSB.class);
						startActivityForResult(intent, 1);
						break;
					
					default:
						break;
				}
			}
		});
		if (mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.internet);
		}
		return true;
	}
	
	@Override
	protected int getIdMainContentLayout()
	{
		return R.layout.activity_internet_setup;
	}
    
    
    @Override
    protected boolean processBackPressed()
    {
    	return false;
    }
	
	@Override
	protected void onDestroy()
	{
		autoRefresh.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// A cancelled Timer cannot be scheduled again, which is why onResume creates a new Timer
		// and task each time.
		autoRefresh.cancel();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		autoRefresh = new Timer();
		refreshTask = new TimerTask()
		{
			@Override
			public void run()
			{
				loadInternetSetting();
			}
		};
		// A delay of 0 runs the first load at once; later loads start every 8000 ms on the Timer's
		// thread, and each one spawns its own worker thread.
		autoRefresh.schedule(refreshTask, 0, 8000);
	}
	
	private void loadInternetSetting()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Up to three attempts in a row; the device is treated as missing only if all
					// three return null.
					HashMap<String, String> info = Device.getInternetConnectionInfo();
					if (info == null)
						info = Device.getInternetConnectionInfo();
					if (info == null)
						info = Device.getInternetConnectionInfo();
					if (info == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(SettingInternetSetup.this);
									builder.setCancelable(false);
									builder.setTitle(R.string.qgenie_is_not_found);
									builder.setMessage(R.string.please_check_qgenie_is_turned_on);
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											finish();
										}
									});
									builder.show();
									// Stops further refreshes so no more lookups run behind the
									// dialog; its OK button then closes the screen.
									autoRefresh.cancel();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
						
						return;
					}
					
					// Each row map has a name, but only the row whose type matches info's type
					// gets a value. Example: type "wisp" with an empty address puts the status
					// text on the wireless row, and the wired and USB rows keep a name only.
					items = new ArrayList<HashMap<String, String>>();
					
					HashMap<String, String> tmp = new HashMap<String, String>();
					tmp.put("name", getString(R.string.wired_internet));
					if (info.get("type").equalsIgnoreCase("ethernet"))
					{
						String address = info.get("address");
						if (address.equalsIgnoreCase(""))
							tmp.put("value", info.get("status"));
						else
							tmp.put("value", address);
					}
					items.add(tmp);
					
					tmp = new HashMap<String, String>();
					tmp.put("name", getString(R.string.wireless_internet));
					if (info.get("type").equalsIgnoreCase("wisp"))
					{
						String address = info.get("address");
						if (address.equalsIgnoreCase(""))
							tmp.put("value", info.get("status"));
						else
							tmp.put("value", address);
					}
					items.add(tmp);
					
					tmp = new HashMap<String, String>();
					tmp.put("name", getString(R.string.usb_internet));
					if (info.get("type").equalsIgnoreCase("usb"))
					{
						String address = info.get("address");
						if (address.equalsIgnoreCase(""))
							tmp.put("value", info.get("status"));
						else
							tmp.put("value", address);
					}
					items.add(tmp);
					
					// The list is built off the UI thread and handed over here; a new adapter
					// replaces the old one on every refresh.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							adapter = new AdapterInternetSetting(SettingInternetSetup.this, items);
							listView.setAdapter(adapter);
							showProgressDialog(false, false, true, null);
						}
					});
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// SettingInternetSetupEthernet sets RESULT_OK once a change is applied, so this list
		// closes together with it.
		if (resultCode == RESULT_OK)
			finish();
	}
}
