/*
 * A screen that picks how the device gets internet over USB and sends that choice to it. On start,
 * a worker thread asks Device for the WAN info, retrying once, then on the main thread selects the
 * spinner position that matches the reported "wan_prototype". The spinner listener keeps the
 * APN/PIN/dial panel and the button label in step with that position. Connect checks the fields
 * and asks for confirmation. Its OK runs submitSetting, which checks the box on a worker thread,
 * calls setWAN_3G or setWAN_SmartPhone, and posts the outcome dialogs back through the shared
 * Handler.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

import java.util.HashMap;

public class SettingInternetSetupUSB extends CommonActionBarActivity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

    }


	EditText edtPIN, edtDialNumber, edtAPN;
	Button btnConnect;
	LinearLayout lnUSBInfo;
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker threads
	 * run there and may touch views and dialogs.
	 */
	Handler handle = new Handler();
	Spinner spDevice;
	Dialog myProgress;
	/**
	 * Spinner position, 0 until the user or the WAN lookup picks one. 2 takes the 3G path in
	 * submitSetting, 1 passes true to setWAN_SmartPhone and 0 passes false.
	 */
	int selectedIndex = 0;
	CustomAlertDialogBuilder alertDialog;
	/**
	 * currentConnected stays empty until the WAN lookup returns, so every "connected" label check
	 * fails before then. apn, pin and dialNumber are written on the click and read later by the
	 * submit thread.
	 */
	String deviceSSID = "", apn = "", pin = "", dialNumber = "", currentConnected = "";

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_internet_setup_usb;
	}

	@Override
	protected boolean processBackPressed()
	{
		return false;
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState)
	{
		super.initMainFrameControl(savedInstanceState);
        // Keeps the keyboard hidden on open even though the screen has text fields. The spinner
        // listener repeats this on each selection.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		edtPIN = (EditText) findViewById(R.id.edtPIN);

		edtDialNumber = (EditText) findViewById(R.id.edtDialNumber);
		// Prefilled so the 3G panel is usable without typing. Validation only rejects these when
		// they are blank.
		edtDialNumber.setText("*99***1#");

		edtAPN = (EditText) findViewById(R.id.edtAPN);
		edtAPN.setText("internet");

		btnConnect = (Button) findViewById(R.id.btConnectUSB);
		btnConnect.setOnClickListener(this);
		lnUSBInfo = (LinearLayout) findViewById(R.id.lnUSBInfo);

		spDevice = (Spinner) findViewById(R.id.spDevice);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.usb_device_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spDevice.setAdapter(adapter);
		spDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				selectedIndex = position;
				// Only position 2 needs APN, PIN and dial number, so the panel is shown for it
				// alone.
				if (position == 2) {
					lnUSBInfo.setVisibility(View.VISIBLE);
				} else {
					lnUSBInfo.setVisibility(View.GONE);
				}
				// set button text
				if (position == 0 && currentConnected.equals("iphone")) {
					// "Connected" appears only when the shown position matches the reported type.
					// For example, a reported "htc" gives "connected" at position 1 but "connect"
					// at position 0.
					btnConnect.setText(R.string.connected);
				} else if (position == 1 && currentConnected.equals("htc")) {
					btnConnect.setText(R.string.connected);
				} else if (position == 2 && currentConnected.equals("wwan")) {
					btnConnect.setText(R.string.connected);
				} else {
					btnConnect.setText(R.string.connect);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		// Not cancelable, so the user cannot dismiss it while a worker thread is still running.
		// Each worker's posted runnable cancels it.
		myProgress.setCancelable(false);

		alertDialog = new CustomAlertDialogBuilder(this);
		// Built once and reused on every Connect press. Only its OK button leads to submitSetting.
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				submitSetting();
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		{
			// get current WAN connection type off the main thread, retrying once
			myProgress.show();
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					// If both attempts return null, currentConnected stays empty and the screen
					// falls back to position 0.
					HashMap<String, Object> wanInfo = Device.getWANInfoWithTimeout(10000);
					if (wanInfo == null) {
						wanInfo = Device.getWANInfoWithTimeout(10000);
					}
					final HashMap<String, Object> info = wanInfo;
					handle.post(new Runnable() {
						@Override
						public void run()
						{
							myProgress.cancel();
							if (info != null) {
								currentConnected = info.get("wan_prototype") != null ? info.get("wan_prototype").toString() : "";
							}

							// Maps the reported type to a spinner position: "wwan" to 2, "htc" to
							// 1, and anything else, including empty or "iphone", to 0.
							int device_sel = 0;
							if (currentConnected.equals("wwan")) {
								device_sel = 2;
							} else if (currentConnected.equals("htc")) {
								device_sel = 1;
							} else {
								device_sel = 0;
							}
							// Selecting the position that is already shown does not fire the
							// listener. The listener is called directly here so the panel and
							// label still update, for example when the device reports nothing and
							// the spinner already sits at 0.
							if (spDevice.getSelectedItemPosition() == device_sel) {
								spDevice.getOnItemSelectedListener().onItemSelected(spDevice, spDevice.getSelectedView(), device_sel, spDevice.getSelectedItemId());
							} else {
								spDevice.setSelection(device_sel);
							}
						}
					});
				}
			}).start();

		}

		if(mActionBar!= null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.usb_internet);
		}
		return  true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btConnectUSB) {

			// The values are trimmed and kept in fields for the submit thread. Dial number and APN
			// are required only for position 2, and the PIN may always be empty.
			pin = edtPIN.getText().toString().trim();
			dialNumber = edtDialNumber.getText().toString().trim();
			apn = edtAPN.getText().toString().trim();
			if (selectedIndex == 2) {
				if (dialNumber.equals("")) {
					showMessage(getString(R.string.input_dial_num));
					return;
				}

				if (apn.equals("")) {
					showMessage(getString(R.string.input_apn));
					return;
				}

			}

			// Nothing is sent to the device until the confirmation's OK is pressed.
			alertDialog.show();
		}
	}

	private void submitSetting()
	{
		myProgress.show();

		new Thread(new Runnable() {
			@Override
			public void run()
			{
        // The box must answer before any change is sent. If it does not, a non-cancelable dialog
        // appears and its OK closes the screen.
        if (!Device.isTOGOBoxWithTimeout(10000)) {
            handle.post(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    myProgress.cancel();
                    CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
                    alertDialog.setMessage(R.string.cannot_communicate);
                    alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
            return;
        }
				deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupUSB.this);
				boolean taken;
				if (selectedIndex == 2) {

                    taken = Device.setWAN_3G(apn, pin, dialNumber);
				} else {
                    // Position 1 passes true and position 0 passes false. Position 2 never reaches
                    // this branch.
                    taken = Device.setWAN_SmartPhone(selectedIndex == 1 ? true : false);
				}
				// A false result from either setter ends with the "cannot communicate" message,
				// and the screen stays open.
				if (!taken) {
					// The device did not take the change: say so, not that it is done
					handle.post(new Runnable() {
						public void run() {
							if (isDestroyed())
								return;
							myProgress.cancel();
							new CustomAlertDialogBuilder(SettingInternetSetupUSB.this).setMessage(R.string.cannot_communicate).setNegativeButton(R.string.ok, null).show();
						}
					});
					return;
				}

				// The string is read on the worker thread and captured as final so the posted
				// runnable can use it.
				final String message = getString(R.string.done_wifi_setup);
				handle.post(new Runnable() {

					@Override
					public void run()
					{
						// The screen was turned or left while the device was set: it has no window for the dialog
						if (isDestroyed())
							return;
						myProgress.cancel();
						CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
						alertDialog.setMessage(message);
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
								setResult(Activity.RESULT_OK);
								// The screen closes first, then ServerLoginActivity starts with
								// CLEAR_TOP and NEW_TASK, so an existing login screen in the task
								// is brought forward with the activities above it cleared.
								SettingInternetSetupUSB.this.finish();

								Intent intent = null;
								intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(SettingInternetSetupUSB.this, ServerLoginActivity.class);
								startActivity(intent);
							}
						});
						alertDialog.show();
					}
				});

			}
		}).start();

	}

	/**
	 * Used for validation errors. Its only button dismisses the dialog and leaves the entered
	 * values in place.
	 */
	private void showMessage(String message)
	{
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
		alertDialog.setMessage(message);
		alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		alertDialog.show();

	}

}
