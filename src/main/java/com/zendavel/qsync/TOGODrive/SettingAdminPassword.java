/*
 * Lets the user change the device admin password from a done action. The two entries are
 * validated, then a DevTaskTp task sends the setAdminPassword command and reports back through
 * callback. On a "true" result it waits 15 s and asks the user to restart the device; confirming
 * stores the new password on SelServer, saves it through the server controller and returns to the
 * login screen. On any other result the progress dialog closes and a cannot-communicate alert is
 * shown.
 */
package com.zendavel.qsync.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.DevTaskTp;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;

public class SettingAdminPassword extends CommonActionBarActivity {
	private Dialog progress;
	/**
	 * Holds the submitted password between sending and the callback, which stores it on SelServer
	 * only after the device accepts it.
	 */
	private String serverPw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
	    super.initMainFrameControl(savedInstanceState);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.admin);
        }
        return true;
	}
	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_setting_admin_password;
	}
	
	@Override
	protected boolean processBackPressed() {
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.qgenie_setting_done, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The done action submits; any other item, such as home, falls through to the base class.
        switch(item.getItemId())
        {
        case R.id.action_done:
                setAdminPassword();
                return true;
        default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	private void setAdminPassword() {
		EditText edtPassword = (EditText) findViewById(R.id.password);
		EditText edtRetypePassword = (EditText)findViewById(R.id.retypePassword);
		
		String pw = edtPassword.getText().toString();
		String retypepw = edtRetypePassword.getText().toString();
		String alertMessage = "";
		
		// An empty message means both entries passed the checks. Anything else is shown as it is,
		// and nothing is sent.
		alertMessage = Utilities.isAdminPasswordVaild(pw, retypepw, SettingAdminPassword.this);
		if (alertMessage.length() != 0) {
			CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingAdminPassword.this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(alertMessage);
			alertDialog.setNegativeButton(R.string.ok, null);
			alertDialog.show();
			return;
		}

        serverPw = pw;
		// Not cancelable, so it stays up until the callback, or its delayed task, cancels it.
		progress = new Dialog(SettingAdminPassword.this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setContentView(R.layout.dialog_progress);
		TextView txtDialog = (TextView) progress.findViewById(R.id.txtdialogdelete);
		txtDialog.setVisibility(View.GONE);
		progress.setCancelable(false);
		progress.show();
		// Runs the command with the password as its argument; the outcome arrives as a Message
		// handed to callback.
		new DevTaskTp<Object>(callback).execute(new String[]{"setAdminPassword", pw});
	}
	Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg == null) {
				
			}
			else{
				// The task puts its outcome under the "result" key as a string. Only the exact
				// text "true" counts as success, so null or any other value takes the failure
				// path.
				String result = msg.getData().getString("result");
				// The device refused the change or did not answer: the stored password stays as it is
				if (!"true".equals(result)) {
					progress.cancel();
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingAdminPassword.this);
					alertDialog.setMessage(R.string.cannot_communicate);
					alertDialog.setNegativeButton(R.string.ok, null);
					alertDialog.show();
					return false;
				}
				
				// Give the device time to apply the new password before asking for a restart
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Recreated during the wait (e.g. turned): this screen's windows are gone, so
						// no prompt, but the device has the new password and it is stored all the same
						if (isDestroyed()) {
							SelServer.setPassword(serverPw);
							ServerRuntimeDataManager.getServerController().updateServer(SelServer.getUniqueID(), SelServer);
							return;
						}
						progress.cancel();
						CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
								SettingAdminPassword.this);
						alertDialog.setCancelable(false);
						alertDialog.setTitle(R.string.restart_needed);
						alertDialog.setMessage(R.string.qgenie_restart);
						alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	dialog.cancel();
								SettingAdminPassword.this.finish();
								// The password is saved only once the user confirms. The login
								// screen then starts with CLEAR_TOP and NEW_TASK, so any screens
								// above an existing login screen are cleared.
								SelServer.setPassword(serverPw);
								ServerRuntimeDataManager.getServerController().updateServer(SelServer.getUniqueID(), SelServer);
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |	Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(SettingAdminPassword.this, ServerLoginActivity.class);
								startActivity(intent);
							}
					     });
						alertDialog.show();
					}
				}, 15*1000);
				
				
			}
			return false;
		}
	};
	
}
