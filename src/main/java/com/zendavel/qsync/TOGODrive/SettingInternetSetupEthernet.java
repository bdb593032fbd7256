/*
 * Lets the user set the device's wired WAN mode to DHCP, static IP or PPPoE. On start, a worker
 * thread reads the current connection and WAN info, and a posted runnable fills the fields and
 * picks the mode; until then DHCP is shown. Save validates the fields of the chosen mode, copies
 * them into member fields and asks for confirmation. OK runs submitSetting, which checks that the
 * device is reachable, calls the Device setter for selectedButton and, 15000 ms later, shows a
 * done dialog that returns RESULT_OK and opens the login screen. selectedButton and the value
 * fields are shared between the UI thread and these worker threads.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.util.HashMap;

public class SettingInternetSetupEthernet extends CommonActionBarActivity implements View.OnClickListener
{
	LinearLayout lnDHCP, lnStatic, lnPPPoE;
	Button btnDHCP, btnStatic, btnPPPoE;
	TextView tvDHCP, tvStatic, tvPPPoE;
	EditText edtIPAddress, edtNetMask, edtGateway, edtDNS1, edtDNS2;
	EditText edtUsername, edtPassword;
	TextView tvIPAddress, tvNetMask, tvGateway;
	Handler handle = new Handler();
	
	// 0 - DHCP, 1 - Static, 2: PPPoE
	int selectedButton = 0;
	String deviceSSID = "";
	String ipAddress = "";
	/**
	 * Prefix length, e.g. 24. A value of -1 from convertNetmaskToCIDR marks a netmask that Save
	 * rejects.
	 */
	int cidr = 0;
	String gateway = "";
	String dns1 = "";
	String dns2 = "";
	/**
	 * Copied from the PPPoE fields at Save and read later by the submit thread.
	 */
	String username = "", password = "";
	
	// For progress dialog
	Dialog myProgress;
	/**
	 * Built once and shown for every mode; its OK button is the only caller of submitSetting.
	 */
	CustomAlertDialogBuilder alertDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
	@Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
	{
        super.initMainFrameControl(savedInstanceState);
		
		btnDHCP = (Button) findViewById(R.id.btnDHCP);
		btnStatic = (Button) findViewById(R.id.btnStatic);
		btnPPPoE = (Button) findViewById(R.id.btnPPPoE);
		btnDHCP.setOnClickListener(this);
		btnStatic.setOnClickListener(this);
		btnPPPoE.setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		
		tvDHCP = (TextView) findViewById(R.id.tvDHCP);
		lnDHCP = (LinearLayout) findViewById(R.id.lnDHCP);
		tvStatic = (TextView) findViewById(R.id.tvStatic);
		lnStatic = (LinearLayout) findViewById(R.id.lnStatic);
		tvPPPoE = (TextView) findViewById(R.id.tvPPPoE);
		lnPPPoE = (LinearLayout) findViewById(R.id.lnPPPoE);
		
		edtIPAddress = (EditText) findViewById(R.id.edtIPAddress);
		edtNetMask = (EditText) findViewById(R.id.edtNetmask);
		edtGateway = (EditText) findViewById(R.id.edtGateway);
		edtDNS1 = (EditText) findViewById(R.id.edtDNS1);
		edtDNS2 = (EditText) findViewById(R.id.edtDNS2);
		
		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		
		tvIPAddress = (TextView) findViewById(R.id.txtIPAddress);
		tvNetMask = (TextView) findViewById(R.id.txtNetmask);
		tvGateway = (TextView) findViewById(R.id.txtGateway);
		
		// For progress dialog
		myProgress = new Dialog (this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		// Non-cancelable, so the user cannot act while a load or a submit is running; the posted
		// runnables close it.
		myProgress.setCancelable(false);
		
		// For user confirmation
		alertDialog = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				submitSetting();
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		// Retrieve current setup
		myProgress.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Waits up to 10000 ms. WAN info is fetched only when the current type is
				// ethernet; otherwise the mode stays as it is, which is DHCP unless the user has
				// tapped another button.
				HashMap info = Device.getInternetConnectionInfoWithTimeout(10000);
				final boolean isEthernet = info != null && "ethernet".equalsIgnoreCase((String) info.get("type"));
				HashMap wanInfo = null;
				if (isEthernet)
				{
					// Two tries. Together with the first call, this can add up to about 30000 ms
					// of timeouts before the progress dialog closes.
					wanInfo = Device.getWANInfoWithTimeout(10000);
					if (wanInfo == null)
						wanInfo = Device.getWANInfoWithTimeout(10000);
				}
				final HashMap wanInfoMap = wanInfo;
				// handle belongs to the UI thread, so the views are updated there and not on this
				// worker.
				handle.post(new Runnable()
				{
					@Override
					public void run()
					{
						myProgress.cancel();
		if (isEthernet)
		{
			
			if (wanInfoMap != null)
			{
				ipAddress = wanInfoMap.get("wan_ip").toString();
				// wan_mask is parsed as a decimal prefix length; for example, "24" gives cidr 24,
				// which is then shown through convertCIDRToNetmask.
				cidr = Integer.parseInt(wanInfoMap.get("wan_mask").toString());
				gateway = wanInfoMap.get("wan_gateway").toString();
				dns1 = wanInfoMap.get("wan_dns").toString();
				
				// "dhcp" puts the values into read-only labels and "static" into the edit fields.
				// Any other prototype string selects PPPoE and leaves its fields empty.
				String protoString = wanInfoMap.get("wan_prototype").toString();
				
				// Set DHCP: Auto-Obtain IP (DHCP)
				if (protoString.equals("dhcp"))
				{
					tvIPAddress.setText(ipAddress);
					tvNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
					tvGateway.setText(gateway);
					selectedButton = 0;
				} else
				
				// Use Static IP: Manually set up IP
				if (protoString.equals("static"))
				{
					edtIPAddress.setText(ipAddress);
					edtNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
					edtGateway.setText(gateway);
					edtDNS1.setText(dns1);
					edtDNS2.setText(dns2);
					selectedButton = 1;
				} else
				
				// PPPoE
				{
					selectedButton = 2;
				}
			} else
			{
				// If communication failed && current setting is "Ethernet", select PPPoE
				selectedButton = 2;
			}
		}
						setSelectedButton(selectedButton);
					}
				});
			}
		}).start();
		
		// Select button
		setSelectedButton(selectedButton);
		if (mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wired_internet);
		}
		return true;
    }
    
    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.activity_internet_setup_ethernet;
    }
    
    
    @Override
    protected boolean processBackPressed()
    {
    	return false;
    }
	
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.btnDHCP:
				selectedButton = 0;
				setSelectedButton(selectedButton);
				break;
			case R.id.btnStatic:
				selectedButton = 1;
				setSelectedButton(selectedButton);
				break;
			case R.id.btnPPPoE:
				selectedButton = 2;
				setSelectedButton(selectedButton);
				break;
			case R.id.btnSave:
				// 0 - DHCP, 1 - Static, 2: PPPoE
				switch (selectedButton)
				{
					// DHCP needs no input and goes straight to confirmation.
					case 0:
						// Ask for user confirmation
						alertDialog.show();
						break;
					case 1:
						// The values are copied into member fields because submitSetting reads
						// them later from its worker thread. The checks below stop at the first
						// failure, in the order IP, gateway, netmask, DNS1, DNS2; both DNS servers
						// are required.
						ipAddress = edtIPAddress.getText().toString().trim();
						cidr = Utilities.convertNetmaskToCIDR(edtNetMask.getText().toString().trim());
						gateway = edtGateway.getText().toString().trim();
						dns1 = edtDNS1.getText().toString().trim();
						dns2 = edtDNS2.getText().toString().trim();
						
						// Check input valid
						if (!Utilities.checkValidIp(ipAddress) || ipAddress.equals(""))
						{
							showMessage(getString(R.string.ip_not_valid));
							return;
						}
						if (!Utilities.checkValidIp(gateway) || gateway.equals(""))
						{
							showMessage(getString(R.string.gateway_not_valid));
							return;
						}
						if (cidr == -1)
						{
							showMessage(getString(R.string.netmask_not_valid));
							return;
						}
						if (!Utilities.checkValidIp(dns1) || dns1.equals(""))
						{
							showMessage(getString(R.string.dns1_not_valid));
							return;
						}
						if (!Utilities.checkValidIp(dns2) || dns2.equals(""))
						{
							showMessage(getString(R.string.dns2_not_valid));
							return;
						}
						// Ask for user confirmation
						alertDialog.show();
						break;
					case 2:
						username = edtUsername.getText().toString().trim();
						password = edtPassword.getText().toString().trim();
						
						// Check input valid
						if (username.equals(""))
						{
							showMessage(getString(R.string.input_username));
							return;
						}
						if (password.equals(""))
						{
							showMessage(getString(R.string.input_password));
							return;
						}
						// The both-invalid case is tested first so its combined message wins over
						// the single ones. Example: username "a b" with password "x/y" shows
						// username_password_illegal.
						if (!isInputStringValid(username) && !isInputStringValid(password))
						{
							showMessage(getString(R.string.username_password_illegal));
							return;
						}
						if (!isInputStringValid(username))
						{
							showMessage(getString(R.string.username_illegal));
							return;
						}
						if (!isInputStringValid(password))
						{
							showMessage(getString(R.string.password_illegal));
							return;
						}	
						// Ask for user confirmation
						alertDialog.show();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns false if the string holds any of space, single quote, double quote, caret, pipe,
	 * backslash or slash; "admin" passes and "ad min" does not. An empty string passes, which is
	 * why Save tests for empty input first.
	 */
	private boolean isInputStringValid(final String inputString) {
		String[] illegalInputList = {" ", "'", "\"", "^", "|", "\\", "/"};
		for(String elements : illegalInputList) {
			if(inputString.contains(elements)) {
				return false;
			}
		}
		return true;
	}
	
	private void submitSetting()
	{
		// Shown when the connection check or the change fails
		final Runnable showCannotCommunicate = new Runnable()
		{
			@Override
			public void run()
			{
				// Posted from a worker thread, so the activity may already be gone, and a dialog
				// needs a live window.
				if (isDestroyed())
					return;
				myProgress.cancel();
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
			builder.setMessage(R.string.cannot_communicate);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					finish();
				}
			});
			builder.setCancelable(false);
			builder.show();
			}
		};
		
		myProgress.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Check connection
				if (!Device.isTOGOBoxWithTimeout(10000))
				{
					// The device did not answer within 10000 ms: no setter is called, and the
					// error dialog closes the screen on OK.
					handle.post(showCannotCommunicate);
					return;
				}
				deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupEthernet.this);
				// 0 - DHCP, 1 - Static, 2: PPPoE
				boolean taken = true;
				// taken starts true, so a selectedButton outside 0 to 2 makes no device call and
				// goes on to the done message.
				switch (selectedButton)
				{
					case 0:
						taken = Device.setWAN_DHCP();
						break;
					case 1:
						// The prefix length is sent as text; cidr 24 becomes "24".
						taken = Device.setWAN_Static(ipAddress, cidr + "", gateway, dns1, dns2);						
						break;
					case 2:
						taken = Device.setWAN_PPPoE(username, password);
						break;
					default:
						break;
				}
				// The device did not take the change: say so, not that it is done
				if (!taken)
				{
					handle.post(showCannotCommunicate);
					return;
				}
				
				final String message = getString(R.string.done_wifi_setup);
				// The done message appears 15000 ms after the setting call returns, unless the screen
				// is gone by then. handle was created on the UI thread, so the dialog is built there.
				handle.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The screen was turned or left during the wait: it has no window for the dialog
						if (isDestroyed())
							return;
						myProgress.cancel();
						
						CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
						builder.setMessage(message);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								// RESULT_OK makes SettingInternetSetup finish in its
								// onActivityResult, so both setup screens close before the login
								// screen opens.
								setResult(RESULT_OK);
								finish();
								
								// Go to the login page
								Intent intent = new Intent();
								// CLEAR_TOP brings an existing login activity to the front and
								// removes the activities above it in the task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(SettingInternetSetupEthernet.this, ServerLoginActivity.class);
								startActivity(intent);
							}
						});
						builder.show();
					}
				}, 15000);
			}
		}).start();
	}
	
	/**
	 * A modal notice whose single OK only dismisses it. Callers return right after it, so the
	 * confirmation dialog is not shown on invalid input.
	 */
	private void showMessage(final String msg)
	{
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	private void setSelectedButton(final int button)
	{
		// Keeps the soft keyboard hidden on every mode change, including the one from the load
		// result. Each mode shows exactly one panel and one label. The chosen button gets a
		// selected drawable (left and right variants for DHCP and PPPoE), and the others get the
		// white rounded one. Values outside 0 to 2 leave the views unchanged.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// 0 - DHCP, 1 - Static, 2: PPPoE
		switch (button)
		{
			case 0: // DHCP
				btnDHCP.setBackgroundResource(R.drawable.selector_button_selected_left);
				btnStatic.setBackgroundResource(R.drawable.selector_button_white_rounded);
				btnPPPoE.setBackgroundResource(R.drawable.selector_button_white_rounded);
				lnDHCP.setVisibility(View.VISIBLE);
				lnStatic.setVisibility(View.GONE);
				lnPPPoE.setVisibility(View.GONE);
				tvDHCP.setVisibility(View.VISIBLE);
				tvStatic.setVisibility(View.GONE);
				tvPPPoE.setVisibility(View.GONE);
				break;
			case 1: // Static
				btnDHCP.setBackgroundResource(R.drawable.selector_button_white_rounded);
				btnStatic.setBackgroundResource(R.drawable.selector_button_selected);
				btnPPPoE.setBackgroundResource(R.drawable.selector_button_white_rounded);
				lnDHCP.setVisibility(View.GONE);
				lnStatic.setVisibility(View.VISIBLE);
				lnPPPoE.setVisibility(View.GONE);
				tvDHCP.setVisibility(View.GONE);
				tvStatic.setVisibility(View.VISIBLE);
				tvPPPoE.setVisibility(View.GONE);
				break;
			case 2: // PPPoE
				btnDHCP.setBackgroundResource(R.drawable.selector_button_white_rounded);
				btnStatic.setBackgroundResource(R.drawable.selector_button_white_rounded);
				btnPPPoE.setBackgroundResource(R.drawable.selector_button_selected_right);
				lnDHCP.setVisibility(View.GONE);
				lnStatic.setVisibility(View.GONE);
				lnPPPoE.setVisibility(View.VISIBLE);
				tvDHCP.setVisibility(View.GONE);
				tvStatic.setVisibility(View.GONE);
				tvPPPoE.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
}
