/*
 * Form for adding or editing a server profile. createIntent packs the server, the add-or-edit flag
 * and a login error code into the Intent, and initMainFrameControl reads them back, fills the
 * fields from SelServer and shows the error. saveServer checks the host and the user name, copies
 * the typed values onto SelServer through applyInput, then saves it through QBW_ServerController.
 * It also sets SystemConfig.UPDATE_SERVERLIST and finishes with the server as the result.
 */
package com.zendavel.qsync.editserver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Adds a server profile (empty, or filled in from a NAS found on the LAN) or edits a saved one.
 * Saving returns RESULT_OK with the saved server in "server".
 */
public class EditServerActivity extends CommonActionBarActivity {

    /**
     * Intent extra keys read back in initMainFrameControl.
     */
    public static final String KEY_ADD_SERVER = "addServer";
    public static final String KEY_ERROR_CODE = "errorCode";

    /**
     * Ports used by applyInput when the port field is left blank, picked by the SSL box.
     */
    private static final String DEFAULT_PORT = "8080";
    private static final String DEFAULT_SSL_PORT = "443";

    /**
     * Defaults to add, the same default initMainFrameControl uses when the extra is missing.
     */
    private boolean mAddServer = true;
    private EditText mNameEdit = null;
    private EditText mHostEdit = null;
    private EditText mPortEdit = null;
    private EditText mUsernameEdit = null;
    private EditText mPasswordEdit = null;
    private CheckBox mSSLCheck = null;

    /**
     * @param server    the server to edit, or to add prefilled; null adds an empty one
     * @param errorCode the failed login's error code to show, 0 for none
     */
    public static Intent createIntent(Context context, QCL_Server server, boolean addServer, int errorCode) {
        Intent intent = new Intent(context, EditServerActivity.class);
        // The same "server" key carries the saved server back in the result Intent.
        intent.putExtra("server", server);
        intent.putExtra(KEY_ADD_SERVER, addServer);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        return intent;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_edit_server;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        // An Intent without the flag counts as adding a server.
        mAddServer = intent.getBooleanExtra(KEY_ADD_SERVER, true);
        int errorCode = intent.getIntExtra(KEY_ERROR_CODE, 0);
        // With no server set, an empty one is used, so the fields below and saveServer work on a
        // non-null server.
        if (SelServer == null) {
            SelServer = new QCL_Server();
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(mAddServer ? R.string.edit_server_title_add : R.string.edit_server_title_edit);

        mNameEdit = (EditText) findViewById(R.id.edit_server_name);
        mHostEdit = (EditText) findViewById(R.id.edit_server_host);
        mPortEdit = (EditText) findViewById(R.id.edit_server_port);
        mUsernameEdit = (EditText) findViewById(R.id.edit_server_username);
        mPasswordEdit = (EditText) findViewById(R.id.edit_server_password);
        mSSLCheck = (CheckBox) findViewById(R.id.edit_server_ssl);

        mNameEdit.setText(SelServer.getName());
        mHostEdit.setText(SelServer.getHost());
        mPortEdit.setText(SelServer.getPort());
        mUsernameEdit.setText(SelServer.getUsername());
        mPasswordEdit.setText(SelServer.getPassword());
        mSSLCheck.setChecked(SelServer.isSSL());
        if (SelServer.isQGenie() && SelServer.isGuestLogin()) {
            // a QGenie guest signs in without an account
            mUsernameEdit.setEnabled(false);
            mPasswordEdit.setEnabled(false);
        }

        // 0 means no error, and the error view is left as the layout has it.
        if (errorCode != 0) {
            TextView errorView = (TextView) findViewById(R.id.edit_server_error);
            errorView.setText(ServerLoginActivity.getLoginErrorMessageId(errorCode));
            errorView.setVisibility(View.VISIBLE);
        }

        Button saveButton = (Button) findViewById(R.id.edit_server_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServer();
            }
        });
        return true;
    }

    private void saveServer() {
        String host = mHostEdit.getText().toString().trim();
        String username = mUsernameEdit.getText().toString().trim();
        // The host is required, and a host of only spaces counts as empty after trim.
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.edit_server_host_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The user name is only required while its field is enabled, so a QGenie guest with the
        // field disabled can save without one.
        if (username.isEmpty() && mUsernameEdit.isEnabled()) {
            Toast.makeText(this, R.string.edit_server_username_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // Name and port go in untrimmed because applyInput trims them; the password is never
        // trimmed, so its spaces are kept.
        applyInput(SelServer, mNameEdit.getText().toString(), host, mPortEdit.getText().toString(), username,
                mPasswordEdit.getText().toString(), mSSLCheck.isChecked());

        // Without a shared controller a local one is made, so saving still works.
        QBW_ServerController serverController = ServerRuntimeDataManager.getServerController();
        if (serverController == null) {
            serverController = new QBW_ServerController(this);
        }
        // an edited server that is no longer saved is added again
        if (mAddServer || !serverController.updateServer(SelServer.getUniqueID(), SelServer)) {
            serverController.newServer(SelServer);
        }
        // Set after every save, add or edit.
        SystemConfig.UPDATE_SERVERLIST = true;

        Intent data = new Intent();
        data.putExtra("server", SelServer);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Puts the typed values on the server. The name falls back to the host, and the port to the
     * NAS's default port for http or https.
     */
    static void applyInput(QCL_Server server, String name, String host, String port, String username, String password,
                           boolean useSSL) {
        // Example: name "  ", host "nas.local", port "" and SSL on give the name "nas.local", port
        // "443" and SSL "1". The port text is not checked as a number.
        name = name.trim();
        port = port.trim();
        server.setName(name.isEmpty() ? host : name);
        server.setHost(host);
        server.setPort(port.isEmpty() ? (useSSL ? DEFAULT_SSL_PORT : DEFAULT_PORT) : port);
        server.setSSL(useSSL ? "1" : "0");
        server.setUsername(username);
        server.setPassword(password);
    }
}
