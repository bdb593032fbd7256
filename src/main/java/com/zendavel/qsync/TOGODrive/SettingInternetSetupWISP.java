/*
 * Shows the wireless networks that Device.getAllWISP reports and lets the user join, inspect or
 * forget one of them. initMainFrameControl builds the list, a shared progress dialog and a shared
 * confirm dialog, then starts a search. The search and every device call run on a plain background
 * Thread and post their UI work back through handle. A row tap picks a path from its wisp_status
 * and wisp_security_mode values, and it stores selectedItem, securityMode and key, which
 * submitWispSetting later reads on its worker thread. Both submitWispSetting and forgetNetwork end
 * with a non-cancelable result dialog whose OK returns to ServerLoginActivity.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.adapter.BridgeAdapter;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingInternetSetupWISP extends CommonActionBarActivity
{
	/**
	 * The row the user last tapped. Its keys "wisp_security_mode", "wisp_ssid" and "wisp_bssid"
	 * are read without null checks, and "wisp_status" is present only for networks that are saved
	 * or connected.
	 */
	HashMap<String, Object>			selectedItem;
	Button							btnConnect;
	EditText						edtKey;
	BridgeAdapter					adapter;
	ListView						lv;
	/**
	 * The cipher sent to setWISPNew: the lower-cased text after "/" in securityMode, or "mixed".
	 */
	String							encryptMethod;
	/**
	 * Copied from the tapped row. submitWispSetting compares it case-sensitively, while the
	 * password check compares it to "wep" ignoring case.
	 */
	String							securityMode;

	/**
	 * The worker thread in getInternetConnectInfo replaces this reference, and row taps index into
	 * it by list position, so it has to match the data the adapter was last given.
	 */
	ArrayList<HashMap<String, Object>>	wispList	= new ArrayList<HashMap<String, Object>>();

	/**
	 * One progress dialog serves searching, the info fetch, submit and forget, and txtText is its
	 * message view. Dismissing it does not stop the thread behind it.
	 */
	Dialog							myProgress;
	TextView						txtText;
	Intent 							inte;
	/**
	 * Field initializers run while the activity is constructed on the main thread, so runnables
	 * posted here run on the UI thread.
	 */
	Handler							handle		= new Handler();
	/**
	 * Built once and reused. Its OK button starts submitWispSetting for whichever row is held in
	 * selectedItem at that moment.
	 */
	CustomAlertDialogBuilder 						alertDialog;
	CustomAlertDialogBuilder				passwordDialog;

	/**
	 * key holds the Base64 text of the typed password, or "" for an open or saved network. status
	 * is the text that every finished search puts on btnConnect.
	 */
	String secMode, key, deviceSSID = "", status = "";
	Base64 base64;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState)
	{
		super.initMainFrameControl(savedInstanceState);

		base64 = new Base64();

		lv = (ListView) findViewById(R.id.lvWireless);

		// A cache color hint of 0 makes the list draw its scrolling cache as transparent, so the
		// window background stays visible while scrolling.
		lv.setCacheColorHint(0);
		lv.setClickable(true);
		lv.setDividerHeight(1);

		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		txtText = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		// Back cancels the dialog but a touch outside does not. Cancelling only hides it, and the
		// posted callbacks still run later.
		myProgress.setCancelable(true);
		myProgress.setCanceledOnTouchOutside(false);

		alertDialog = new CustomAlertDialogBuilder(this);
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.cancel();
				submitWispSetting();
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.cancel();
			}
		});

		adapter = new BridgeAdapter(this, wispList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// arg2 is the adapter position. It is valid because loadList always gives the
				// adapter the same list object that wispList points to.
				selectedItem = wispList.get(arg2);
				securityMode = selectedItem.get("wisp_security_mode").toString();
				
				// Rows with a status are known networks: a status equal to the "connected" string,
				// ignoring case, opens the live info dialog, and any other status opens the
				// saved-network dialog.
				if (selectedItem.containsKey("wisp_status"))
				{
					if (selectedItem.get("wisp_status").toString().toLowerCase().equalsIgnoreCase(getString(R.string.connected)))
					{
						showNetworkInformationDialog();
					}
					else
					{
						showSavedNetworkInformationDialog();
					}
				}
				else
				{
					// Only an exact "NONE" skips the password step. Every other mode, including
					// one the device may report in lower case, asks for a key.
					if (securityMode.equals("NONE"))
					{
						alertDialog.show();
					}
					else
					{
						// The dialog and its EditText are rebuilt on every tap, so edtKey always
						// points at the field of the dialog currently on screen.
						passwordDialog = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
						edtKey = new EditText(SettingInternetSetupWISP.this);
						edtKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						edtKey.setTransformationMethod(new PasswordTransformationMethod());
						edtKey.setFilters(new InputFilter[] { Utilities.alphabetFilter });

						passwordDialog.setView(edtKey);
						passwordDialog.setTitle(getResources().getString(R.string.enter_password));

						passwordDialog.setPositiveButton(R.string.ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								// Each validator returns "" for an acceptable key and an error
								// message otherwise. "WEP" goes to the WEP check, while
								// "WPAPSK/AES" or any other non-WEP mode goes to the WPA-PSK
								// check.
								String temp = edtKey.getText().toString();

								if (securityMode.equalsIgnoreCase("wep"))
								{
									temp = Utilities.valid_wl_sec_wep_key(temp, getApplicationContext());
								}
								else
								{
									temp = Utilities.valid_wl_sec_wpa_psk_key(temp, getApplicationContext());
								}

								// The raw typed text is encoded with the platform default charset
								// before the validation result is looked at. For example, "abc"
								// becomes "YWJj".
								key = new String(base64.encode(edtKey.getText().toString().getBytes()));

								// When the key is valid, the password dialog closes and the shared
								// confirm dialog leads on to submitWispSetting. Otherwise the
								// error message appears as a short toast.
								if (temp.equals(""))
								{
									arg0.cancel();

									alertDialog.show();
								}
								else
								{
									Toast.makeText(SettingInternetSetupWISP.this, temp, Toast.LENGTH_SHORT).show();
								}
							}
						});
						passwordDialog.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								arg0.cancel();
							}
						});
						passwordDialog.show();
					}
				}

			}
		});

		btnConnect = (Button) findViewById(R.id.btConnectWISP);

		// The first search starts as soon as the layout is set up, and the refresh menu item
		// repeats it.
		getInternetConnectInfo();
		// mActionBar comes from the base activity and can be null, so the title and up button are
		// only set when it exists.
		if (mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wireless_internet);
		}

		return true;
	}

	@Override
	protected int getIdMainContentLayout()
	{
		return R.layout.activity_internet_setup_wisp;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The inflated menu supplies action_refresh, which onOptionsItemSelected maps to a new
		// search.
		getMenuInflater().inflate(R.menu.qgenie_wisp_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_refresh)
		{
			getInternetConnectInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean processBackPressed()
	{
		return false;
	}

	private void getInternetConnectInfo()
	{
		txtText.setText(getResources().getString(R.string.searching) + "...");
		myProgress.show();

		// getAllWISP talks to the device, so it runs off the UI thread. The list, the button text
		// and the dialog change only inside the posted runnable.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				wispList = Device.getAllWISP();

				handle.post(new Runnable()
				{
					@Override
					public void run()
					{
						btnConnect.setText(status);
						loadList(lv, wispList);
						// The user may already have cancelled the progress dialog with back, so it
						// is dismissed only while it is still showing.
						if (myProgress != null && myProgress.isShowing())
						{
							myProgress.dismiss();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * A fresh adapter is created on every load instead of notifying the old one, which also picks
	 * up the new list object from the worker thread.
	 */
	private void loadList(ListView lv, ArrayList<HashMap<String, Object>> data)
	{
		adapter = new BridgeAdapter(SettingInternetSetupWISP.this, data);
		lv.setAdapter(adapter);
		lv.setVisibility(ListView.VISIBLE);
	}

	private void showNetworkInformationDialog()
	{
		// ssid and bssid are captured before the thread starts, so a later tap that replaces
		// selectedItem cannot change what this dialog shows.
		final String ssid = selectedItem.get("wisp_ssid").toString();
		final String bssid = selectedItem.get("wisp_bssid").toString();
		myProgress.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
		// Each read is tried once more, as on the other setup pages; a device that still does not
		// answer gets the same notice as a connect
		HashMap<String, Object> lan_info = Device.getLANInfoWithTimeout(10 * 1000);
		if (lan_info == null)
		{
			lan_info = Device.getLANInfoWithTimeout(10 * 1000);
		}

		HashMap<String, Object> wan_info = Device.getWANInfoWithTimeout(10 * 1000);
		if (wan_info == null)
		{
			wan_info = Device.getWANInfoWithTimeout(10 * 1000);
		}
		// Both reads must succeed. If either one is still null after its retry, the page shows the
		// cannot-communicate notice, whose OK closes the activity.
		if (lan_info == null || wan_info == null)
		{
			handle.post(showCannotCommunicate);
			return;
		}
				// Final copies are needed so the posted anonymous Runnable can capture the values.
				final HashMap<String, Object> lanInfo = lan_info, wanInfo = wan_info;
				handle.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The activity may have been closed during up to four 10-second reads. A
						// dialog cannot be shown for a destroyed activity.
						if (isDestroyed())
							return;
						myProgress.cancel();
						showNetworkInformationDialog(ssid, bssid, lanInfo, wanInfo);
					}
				});
			}
		}).start();
	}

	/**
	 * The first four lines read the needed keys without null checks. lan_netmask must be an
	 * integer string, otherwise Integer.valueOf throws NumberFormatException, and the value is
	 * passed to convertCIDRToNetmask as a prefix length.
	 */
	private void showNetworkInformationDialog(final String ssid, final String bssid, HashMap<String, Object> lan_info, HashMap<String, Object> wan_info)
	{
		final String lanAddress = lan_info.get("lan_address").toString();
		final String lanMask = Utilities.convertCIDRToNetmask(Integer.valueOf(lan_info.get("lan_netmask").toString()));
		final String wanAddress = wan_info.get("wan_ip").toString();
		final String wanDns = wan_info.get("wan_dns").toString();
		
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setTitle(ssid);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_network_info, null);
		TextView lanAdressView = (TextView)contentView.findViewById(R.id.txt_lan_address);
		lanAdressView.setText(lanAddress);
		
		TextView lanMaskView = (TextView)contentView.findViewById(R.id.txt_lan_mask);
		lanMaskView.setText(lanMask);
		
		TextView wanAdressView = (TextView)contentView.findViewById(R.id.txt_wan_address);
		wanAdressView.setText(wanAddress);
		
		TextView wanDnsView = (TextView)contentView.findViewById(R.id.txt_wan_dns);
		wanDnsView.setText(wanDns);
		
		builder.setView(contentView);
		
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		// Forget first asks for confirmation with the same reconnect warning that joining uses,
		// and only OK calls forgetNetwork with the captured ssid and bssid.
		builder.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				CustomAlertDialogBuilder alertDialog;
				alertDialog = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
				alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
				alertDialog.setPositiveButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
						forgetNetwork(ssid, bssid);
					}
				});

				alertDialog.setNegativeButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
					}
				});
				
				alertDialog.show();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Inflates the same info layout as the connected dialog but fills none of its fields. The
	 * network name appears only in the title.
	 */
	private void showSavedNetworkInformationDialog()
	{
		final String ssid = selectedItem.get("wisp_ssid").toString();
		final String bssid = selectedItem.get("wisp_bssid").toString();
		
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setTitle(ssid);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_network_info, null);
		
		builder.setView(contentView);
		
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		builder.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				CustomAlertDialogBuilder confirmBuilder = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
				// The forget_wifi_network string is formatted with the SSID as its single
				// argument.
				confirmBuilder.setMessage(String.format(getResources().getString(R.string.forget_wifi_network), ssid));
				confirmBuilder.setPositiveButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
						forgetNetwork(ssid, bssid);
					}
				});

				confirmBuilder.setNegativeButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
					}
				});
				
				confirmBuilder.show();
			}
		});
		// Connect reuses the saved entry: after the warning, OK sends the network with an empty
		// key.
		builder.setNeutralButton(R.string.connect, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				
				CustomAlertDialogBuilder confirmBuilder;
				confirmBuilder = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
				confirmBuilder.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
				confirmBuilder.setPositiveButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
						arg0.cancel();
						// key is cleared so that setWISPNew does not receive a key typed earlier
						// for another row. securityMode still comes from this row's tap.
						key="";
						submitWispSetting();
					}
				});

				confirmBuilder.setNegativeButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.cancel();
					}
				});
				
				confirmBuilder.show();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Shown when the device does not answer; OK closes the activity.
	 */
	private final Runnable showCannotCommunicate = new Runnable()
	{
		@Override
		public void run()
		{
			// This runnable can be posted from three worker paths after long timeouts, so it does
			// nothing once the activity is destroyed.
			if (isDestroyed())
				return;
			myProgress.cancel();
			CustomAlertDialogBuilder confirmationDialog = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
			confirmationDialog.setMessage(R.string.cannot_communicate);
			confirmationDialog.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					finish();
				}
			});
			// setCancelable(false) leaves OK as the only way out, so every path that hits this
			// notice ends with finish().
			confirmationDialog.setCancelable(false);
			confirmationDialog.show();
		}
	};

	private void forgetNetwork(final String ssid, final String bssid)
	{
		txtText.setText("  " + getString(R.string.setting) + "..." + "\n" + getString(R.string.please_wait) + "...");
		myProgress.show();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checks with a 10-second timeout that the device answers before the forget
				// request is sent. If it does not, the notice closes the page.
				if (!Device.isTOGOBoxWithTimeout(10* 1000))
				{
					handle.post(showCannotCommunicate);
					return;
				}
				deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
				Device.fogetWISP(ssid, bssid);
				final String Mesg = getString(R.string.done_wifi_setup);

				// The result appears 15000 ms after fogetWISP returns, with the same done message
				// whatever the call did. OK clears back to ServerLoginActivity in a new task.
				handle.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (isDestroyed())
							return;
						myProgress.cancel();
						CustomAlertDialogBuilder resultDlg = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
						resultDlg.setMessage(Mesg);
						resultDlg.setCancelable(false);
						resultDlg.setPositiveButton(R.string.ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								arg0.cancel();
								finish();
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(SettingInternetSetupWISP.this, ServerLoginActivity.class);
								startActivity(intent);
							}
						});
						resultDlg.show();
					}
				}, 15000);
			}
		}).start();
	}

	/**
	 * Always returns true, and the callers ignore the value. It uses selectedItem, securityMode
	 * and key as left by the last tap, so these must be set before it runs.
	 */
	private boolean submitWispSetting()
	{
        txtText.setText("  " + getString(R.string.setting) + "..." + "\n" + getString(R.string.please_wait) + "...");
        myProgress.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checks that the device answers, with a 10-second timeout, before the setting is
                // sent. On failure, a non-cancelable dialog's OK closes the activity.
                if (!Device.isTOGOBoxWithTimeout(10* 1000))
                {
                    handle.post(showCannotCommunicate);
                    return;
                }
                deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);

                // Map the listed security mode onto the device's security mode and cipher
                if (securityMode.equals("NONE"))
                {
                    secMode = "disabled";
                    // An open network sends the "disabled" mode with an empty key and cipher.
                    Device.setWISPNew(selectedItem, secMode, "", "");
                }
                else if (securityMode.equals("WEP"))
                {
                    secMode = "wep";
                    // WEP sends the Base64 key with no cipher.
                    Device.setWISPNew(selectedItem, secMode, key, "");
                }
                else if(securityMode.equals("WPAPSK/TKIP") || securityMode.equals("WPAPSK/AES") || securityMode.equals("WPAPSK/TKIPAES"))
                {
                    secMode = "psk";
                    // For example, "WPAPSK/TKIPAES" gives "TKIPAES", which is lower-cased to
                    // "tkipaes" and then replaced by "mixed". "WPAPSK/AES" gives "aes".
                    encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();

                    if (encryptMethod.equals("tkipaes"))
                    {
                        encryptMethod = "mixed";
                    }

                    Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                }
                else if(securityMode.equals("WPA2PSK/TKIP") || securityMode.equals("WPA2PSK/AES") || securityMode.equals("WPA2PSK/TKIPAES"))
                {
                    secMode = "psk2";
                    encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();

                    if (encryptMethod.equals("tkipaes"))
                    {
                        encryptMethod = "mixed";
                    }

                    Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                }
                else
                {
                    // Any other mode is sent as psk2. If it has no "/", indexOf returns -1, so the
                    // whole mode string is lower-cased, and anything other than "aes" or "tkip"
                    // becomes "mixed".
                    secMode = "psk2";
                    encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
                    if (!encryptMethod.equals("aes") && !encryptMethod.equals("tkip"))
                    {
                        encryptMethod = "mixed";
                    }

                    Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                }

                final String Mesg = getString(R.string.done_wifi_setup);

                // The result dialog appears 15000 ms after setWISPNew returns, unless the screen is
                // gone by then, and the message is the same whatever that call did. It cannot be
                // cancelled, and OK closes this screen and restarts ServerLoginActivity with NEW_TASK
                // and CLEAR_TOP.
                handle.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The screen was left during the wait: it has no window for the dialog
                        if (isDestroyed())
                            return;
                        myProgress.cancel();
                        CustomAlertDialogBuilder resultDlg = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                        resultDlg.setMessage(Mesg);
                        resultDlg.setCancelable(false);
                        resultDlg.setPositiveButton(R.string.ok, new OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                arg0.cancel();
                                // RESULT_OK is set before finish() so that any activity that
                                // started this one for a result sees success.
                                setResult(RESULT_OK);
                                finish();
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(SettingInternetSetupWISP.this, ServerLoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        resultDlg.show();
                    }
                }, 15000);
            }
        }).start();
		return true;
	}

}
