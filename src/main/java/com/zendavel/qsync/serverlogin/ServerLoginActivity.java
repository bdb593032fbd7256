/*
 * Signs the user in to a saved server, then routes to what the launch asked for: the NAS file
 * list, a folder picker for content shared from another app, a file pick returned to a calling
 * app, or a folder browse. initMainFrameControl prepares the shared server controller, the session
 * manager and SyncFileManager, fills the list and runs processIntent, which may start a login
 * without a tap. login allows one attempt at a time through mLoginController and runs doLogin on a
 * worker thread. It returns to the main thread through mHandler, where onLoginFailed turns the
 * controller's error code into a follow-up prompt (two-step code, station setup, certificate
 * trust) that calls login again. The static SystemConfig ACTION_* flags decide openFileList's
 * route and when onActivityResult finishes this screen.
 */
package com.zendavel.qsync.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.uicomponent.ServerListAdapter;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.editserver.EditServerActivity;
import com.zendavel.qsync.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.searchlocalserverlist.SearchLocalServerListActivity;
import com.zendavel.qsync.qsync.QsyncService;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.database.QCL_AutoLoginServerDatabase;
import com.lanmetro.common.library.database.QCL_AutoLoginServerDatabaseManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.debugtools.DebugLog;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The saved server list. Tapping a server signs in to it through the session manager and opens
 * the NAS file list; the menu adds a server (search on the LAN or by hand). With auto-login on,
 * the server the last login reached is signed in to at once.
 */
public class ServerLoginActivity extends CommonActionBarActivity {

    /** Set by the splash from the auto_login preference before this screen starts. */
    public static boolean useAutoLogin = false;

    /**
     * An intent with this action skips the login. It is passed on whole to NasFileListHD.
     */
    public static final String BROWSE_FOLDER_ACTION = "com.zendavel.common.intent.action.BROWSE_FOLDER";

    /**
     * Request codes that onActivityResult tells apart: add and edit refresh the list, while
     * get-content and save-shared may finish this screen.
     */
    private static final int REQUEST_ADD_SERVER = 0;
    private static final int REQUEST_EDIT_SERVER = 1;
    private static final int REQUEST_GET_CONTENT = 2;
    private static final int REQUEST_SAVE_SHARED = 3;

    /**
     * Ids of the two options-menu items built in onCreateOptionsMenu and handled in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID_ADD_SERVER = 1;
    private static final int MENU_ID_SETTINGS = 2;

    private QBW_ServerController mServerController = null;
    private ArrayList<QCL_Server> mServerList = new ArrayList<QCL_Server>();
    private ListView mServerListView = null;
    private TextView mEmptyView = null;
    /**
     * The connecting dialog of the running login, or null when none is shown; dismissLoginDialog
     * clears it.
     */
    private Dialog mLoginDialog = null;
    /**
     * Non-null from the moment login starts until its result is posted back; it blocks a second
     * login and lets onDestroy cancel the running one.
     */
    private volatile QBW_CommandResultController mLoginController = null;
    /**
     * Main-looper handler through which every worker thread in this class posts its result, so all
     * dialogs and field changes happen on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_server_login;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // Reaching the login screen once means the tutorial has been seen; the splash reads this.
        getSharedPreferences("qsync_preferences", MODE_PRIVATE).edit().putInt(SystemConfig.PREFERENCES_SECOND_LAUNCH, 1).commit();

        mServerController = ServerRuntimeDataManager.getServerController();
        if (mServerController == null) {
            mServerController = new QBW_ServerController(this);
            // init is called only when the new controller is neither ready nor already
            // initialising.
            if (mServerController.getStatus() != QBW_ServerController.STATUS_INITED && !mServerController.isIniting()) {
                mServerController.init();
            }
            ServerRuntimeDataManager.setServerController(mServerController);
        }
        initSessionManager(this);
        // its handler belongs to the main thread, so it is made here before a login thread uses it
        SyncFileManager.getInstance(getApplicationContext());

        if (mActionBar != null) {
            mActionBar.setTitle(R.string.app_name);
        }
        mServerListView = (ListView) findViewById(R.id.server_login_list);
        mEmptyView = (TextView) findViewById(R.id.server_login_empty);
        // When the list is empty the empty view shows instead, and tapping it starts adding a
        // server.
        mServerListView.setEmptyView(mEmptyView);
        mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < mServerList.size()) {
                    login(mServerList.get(position));
                }
            }
        });
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addServer();
            }
        });
        // The list is filled before processIntent runs, because the QGenie lookup there searches
        // mServerList.
        refreshServerList();

        processIntent(getIntent());
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this new intent, including the GoToSettings
        // check in openFileList.
        setIntent(intent);
        refreshServerList();
        processIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag asks for one reload. It is cleared first, so later resumes do not reload
        // again unless it is set anew.
        if (SystemConfig.UPDATE_SERVERLIST) {
            SystemConfig.UPDATE_SERVERLIST = false;
            refreshServerList();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling marks the running attempt, so its posted result returns early through the
        // isCancelled check. The dialog is dismissed here because that result may arrive only
        // after the activity is gone.
        if (mLoginController != null) {
            mLoginController.cancel();
        }
        dismissLoginDialog();
        super.onDestroy();
    }

    /**
     * The session manager signs in through AuthController. TransferService sets it up when it
     * starts; this does the same when the login comes first.
     */
    static void initSessionManager(Context context) {
        QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
        // Initialisation happens once per process; later calls find the manager initialised and do
        // nothing.
        if (!sessionManager.isInited()) {
            Context appContext = context.getApplicationContext();
            sessionManager.init(new QBW_SessionManagerConfiguration.Builder(appContext)
                    .setAuthenticationAPI(new AuthController(appContext)).seLoginStatusListener(null)
                    .setSupportRedirect(true).build());
        }
    }

    /**
     * Picks the server to sign in to at once: the QGenie a device page came back from (by its LAN
     * MAC), else for a share the default server for shares, else, with auto-login on, the server
     * of the last successful login.
     */
    private void processIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // Each flag is rewritten on every intent, so an intent without the action clears a flag
        // left by an earlier launch. A null intent gives a null action and sets all three to 0.
        SystemConfig.ACTION_GET_CONTENT = Intent.ACTION_GET_CONTENT.equals(action) ? 1 : 0;
        // content shared from another app is saved to a NAS folder picked after the login
        SystemConfig.ACTION_SEND = Intent.ACTION_SEND.equals(action) ? 1 : 0;
        SystemConfig.ACTION_SEND_MULTIPLE = Intent.ACTION_SEND_MULTIPLE.equals(action) ? 1 : 0;
        // Only the sharing store that matches the arriving send action is filled; EXTRA_STREAM is
        // read as one Uri for ACTION_SEND and as a Uri list for ACTION_SEND_MULTIPLE.
        if (SystemConfig.ACTION_SEND == 1) {
            CommonResource.setSharingUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
            CommonResource.setSharingUris(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        if (BROWSE_FOLDER_ACTION.equals(action)) {
            // the file list builds the server from the extras and opens the folder
            Intent browseIntent = new Intent(intent);
            browseIntent.setClass(this, NasFileListHD.class);
            startActivity(browseIntent);
            // This screen closes and the rest of processIntent is skipped, so no login starts for
            // a browse.
            finish();
            return;
        }

        QCL_Server autoLoginServer = null;
        String qgenieLanMac = intent != null ? intent.getStringExtra("qgenieLanMac") : null;
        // The MAC is compared case-insensitively with each saved server's MAC0, and the first
        // match wins.
        if (qgenieLanMac != null && !qgenieLanMac.isEmpty()) {
            for (QCL_Server server : mServerList) {
                if (qgenieLanMac.equalsIgnoreCase(server.getMAC0())) {
                    autoLoginServer = server;
                    break;
                }
            }
        }
        // Each later source is tried only when the earlier ones found nothing. A QGenie match
        // therefore beats the default share server, which beats auto-login.
        if (autoLoginServer == null && (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1)) {
            // a share goes to the default server for shares (Settings), when one is set
            autoLoginServer = mServerController.getOpenInUploadServer();
        }
        if (autoLoginServer == null && useAutoLogin) {
            // only once per launch: going back to this list must not sign in again
            useAutoLogin = false;
            // getAutoLoginServerId returns an empty string when nothing is stored; a login starts
            // only if getServer returns a server.
            autoLoginServer = mServerController.getServer(getAutoLoginServerId(this));
        }
        if (autoLoginServer != null) {
            login(autoLoginServer);
        }
    }

    private void refreshServerList() {
        // The adapter is rebuilt around the controller's current list each time rather than
        // updated in place.
        mServerList = mServerController.getServerList();
        ServerListAdapter adapter = new ServerListAdapter(this, mServerList);
        adapter.setMode(ServerListAdapter.MODE_EDIT);
        // A row click signs in; the more-edit button and a long press both open the editor. All
        // three reach the handlers below.
        adapter.setClickItemNotifyHandler(mClickItemHandler);
        adapter.setServerMoreEditNotifyHandler(mEditItemHandler);
        adapter.setLongClickItemNotifyHandler(mEditItemHandler);
        mServerListView.setAdapter(adapter);
    }

    /** The list item reports the server in obj and its position in arg1. */
    private QCL_Server getServerFromMessage(Message msg) {
        // The server object comes first. The position is used only when it falls inside the
        // current list; otherwise null is returned and the handlers do nothing.
        if (msg.obj instanceof QCL_Server) {
            return (QCL_Server) msg.obj;
        }
        if (msg.arg1 >= 0 && msg.arg1 < mServerList.size()) {
            return mServerList.get(msg.arg1);
        }
        return null;
    }

    private Handler mClickItemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            QCL_Server server = getServerFromMessage(msg);
            if (server != null) {
                login(server);
            }
        }
    };

    private Handler mEditItemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            QCL_Server server = getServerFromMessage(msg);
            if (server != null) {
                // The editor's result comes back as REQUEST_EDIT_SERVER, which refreshes the list.
                startActivityForResult(EditServerActivity.createIntent(ServerLoginActivity.this, server, false, 0), REQUEST_EDIT_SERVER);
            }
        }
    };

    private void addServer() {
        Intent intent = new Intent(this, SearchLocalServerListActivity.class);
        // Adding starts from the LAN search screen. Its result refreshes the list whatever the
        // result code.
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_ADD_SERVER, Menu.NONE, R.string.login_add_nas)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ID_ADD_SERVER:
                addServer();
                return true;
            case MENU_ID_SETTINGS:
                Intent intent = new Intent(this, GlobalSettingsActivity.class);
                startActivity(intent);
                return true;
        }
        // Items not handled here, such as up navigation, go to the base class.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD_SERVER:
            case REQUEST_EDIT_SERVER:
                // The list is refreshed on any result code, including a cancel.
                refreshServerList();
                break;
            case REQUEST_GET_CONTENT:
                // hand the picked file back to the app that asked for it; after a back out of
                // the file list the request stays open for the next pick
                setResult(resultCode, data);
                if (resultCode == RESULT_OK) {
                    SystemConfig.ACTION_GET_CONTENT = 0;
                    finish();
                }
                break;
            case REQUEST_SAVE_SHARED:
                // the selector copied the shared content and queued its upload: the share is done
                if (SystemConfig.ACTION_SEND_ADD_TO_UPLOAD) {
                    SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = false;
                    SystemConfig.ACTION_SEND = 0;
                    SystemConfig.ACTION_SEND_MULTIPLE = 0;
                    finish();
                }
                break;
        }
    }

    /**
     * Signs in on a worker thread. Transfers to this NAS are held while it runs, and the NAS file
     * list opens when it succeeds.
     */
    private void login(final QCL_Server server) {
        // Each plain login gets a fresh controller, so a code or answer from an earlier attempt is
        // never sent again.
        login(server, new QBW_CommandResultController());
    }

    /** As login(server), with a controller that may carry the two-step code or security answer. */
    private void login(final QCL_Server server, final QBW_CommandResultController ctrl) {
        // A second tap or an auto-login while one attempt runs is dropped, not queued.
        if (mLoginController != null) {
            return;
        }
        mLoginController = ctrl;
        // Cancelling this dialog only marks the controller. The worker still runs to the end, and
        // its posted result sees isCancelled and stops.
        mLoginDialog = QBU_DialogManagerV2.showTransparentDialog(this, false, true, getString(R.string.connecting));
        if (mLoginDialog != null) {
            mLoginDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(android.content.DialogInterface dialog) {
                    ctrl.cancel();
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QCL_Session session = doLogin(ServerLoginActivity.this, server, ctrl);
                // The result is posted to the main thread through mHandler, so mLoginController
                // and the dialogs change only there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before any check, so a new login can start even when this result
                        // is discarded.
                        mLoginController = null;
                        dismissLoginDialog();
                        // A finishing activity or a cancelled attempt discards the result without
                        // showing an error.
                        if (isFinishing() || ctrl.isCancelled()) {
                            return;
                        }
                        // This is the same empty-session test doLogin uses, so every null from
                        // doLogin lands in onLoginFailed with the controller's error code.
                        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                            onLoginFailed(server, ctrl);
                            return;
                        }
                        openFileList(server);
                    }
                });
            }
        }, "ServerLoginActivity.login").start();
    }

    /**
     * The sign-in itself, off the main thread. Returns the session, or null when the login failed
     * (the reason is the controller's error code). A QTS cloud NAS without a valid licence is
     * refused with error code LOGIN_ERROR_LICENSE_INVALID.
     */
    static QCL_Session doLogin(Context context, QCL_Server server, QBW_CommandResultController ctrl) {
        // Makes sure the session manager is ready, whichever caller reaches doLogin first.
        initSessionManager(context);
        QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
        // onNasLoginStart here and onNasLoginEnd in the finally block bracket the attempt, so the
        // end call is made on every exit: success, both early returns, and exceptions.
        TransferManager transferManager = TransferManager.initialize(context, server);
        // The same address info, which describes the saved host and port as a LAN connection, goes
        // to both the start and the end calls.
        QCL_IPInfoItem ipInfo = new QCL_IPInfoItem(server.getHost(), server.getPort(),
                QCL_PrivacyUtil.CONNECT_IP_TYPE_LAN, 0, server.getCuid(), false, false);
        transferManager.onNasLoginStart(server, ipInfo);
        QCL_Session session = null;
        try {
            session = sessionManager.acquireSession(server, ctrl);
            if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                DebugLog.log("ServerLoginActivity - login failed, error code:" + ctrl.getErrorCode());
                return null;
            }
            // The session is removed before null is returned, so a refused NAS leaves no session
            // in the manager.
            if (!QBW_LoginHelper.isQtsCloudLicenseVailid(context, session)) {
                DebugLog.log("ServerLoginActivity - QTS cloud licence is not valid");
                sessionManager.removeSession(session);
                // onLoginFailed has no case for this code, so it reaches showLoginError and the
                // licence message in getLoginErrorMessageId.
                ctrl.setErrorCode(LOGIN_ERROR_LICENSE_INVALID);
                return null;
            }
            // the login fills in the NAS ids and versions: keep them, and move the server to the top
            QBW_ServerController serverController = ServerRuntimeDataManager.getServerController();
            if (serverController != null) {
                serverController.updateServer(server.getUniqueID(), server);
            }
            // Only a successful login reaches this line, so the stored auto-login id is always the
            // last server that signed in.
            setAutoLoginServerId(context, server.getUniqueID());
            SyncFileManager syncFileManager = SyncFileManager.getInstance(context);
            // The sync manager is pointed at this server before folder sync starts.
            syncFileManager.setLoginServer(server);
            syncFileManager.StartFolderSync(false);
            // photo auto upload runs in QsyncService once a server is set for it
            if (serverController != null && (serverController.getQsyncServer() != null || serverController.getQGenieAutoUploadServer() != null)) {
                context.startService(new Intent(context, QsyncService.class));
            }
            return session;
        } finally {
            try {
                transferManager.onNasLoginEnd(server, ipInfo);
            } catch (Exception e) {
                // held transfers that cannot restart must not fail the login
                DebugLog.log(e);
            }
        }
    }

    /** Error code put on the controller when a QTS cloud NAS has no valid licence. */
    public static final int LOGIN_ERROR_LICENSE_INVALID = 1001;

    /** The message shown for a failed login's error code. */
    public static int getLoginErrorMessageId(int errorCode) {
        // Codes without a case fall back to the generic connect-failed message. Codes 41 and 129
        // share the SSL message, and 11 and 61 the firmware message; for example, 61 returns the
        // firmware-not-supported text.
        switch (errorCode) {
            case 3:
                return R.string.login_error_wrong_username_or_password;
            case 39:
                return R.string.login_error_guest_no_permission;
            case 11:
            case 61:
                return R.string.login_error_firmware_not_supported;
            case 59:
                return R.string.login_error_station_not_supported;
            case 41:
            case 129:
                return R.string.login_error_ssl;
            case LOGIN_ERROR_LICENSE_INVALID:
                return R.string.login_error_license_invalid;
            case 101:
                return R.string.login_error_station_ask_admin;
            case 99:
                return R.string.login_error_station_installing;
            default:
                return R.string.login_error_connect_failed;
        }
    }

    private void showLoginError(QCL_Server server, int errorCode) {
        String message = getString(getLoginErrorMessageId(errorCode));
        // The message dialog is titled with the server's name.
        QBU_DialogManagerV2.showMessageDialog(this, server.getName(), message);
    }

    /**
     * What a failed login needs from the user: the two-step code (49, 86), installing (100) or
     * turning on (51) the sync station, which only an admin is offered, or trusting the NAS's
     * certificate (41, 129); else the reason it failed is told.
     */
    private void onLoginFailed(QCL_Server server, QBW_CommandResultController ctrl) {
        switch (ctrl.getErrorCode()) {
            // The answer is checked before the code. A retry that carried a wrong answer shows the
            // wrong-answer message, one that carried only a code shows the wrong-code message, and
            // a first failure with neither shows the plain prompt.
            case 49:
            case 86:
                // asked again after a code or an answer was given: that one was wrong
                askSecurityCode(server, ctrl, !ctrl.getSecurityAnswer().isEmpty() ? R.string.login_security_answer_wrong
                        : !ctrl.getSecurityCode().isEmpty() ? R.string.login_security_code_wrong : R.string.login_security_code_message);
                return;
            case 100:
            case 51:
                // The failed controller is passed on because the station setup reads its last
                // connection IP and port, or its volume list.
                offerStation(server, ctrl, ctrl.getErrorCode() == 100);
                return;
            case 41:
            case 129:
                // Trust is offered only for an SSL server; otherwise these codes fall through to
                // the SSL error message.
                if (server.isSSL()) {
                    askTrustCertificate(server);
                    return;
                }
                break;
        }
        showLoginError(server, ctrl.getErrorCode());
    }

    /** Asks for the two-step code and signs in again with it; failed is the login that asked. */
    private void askSecurityCode(final QCL_Server server, final QBW_CommandResultController failed, int messageId) {
        final EditText input = new EditText(this);
        input.setId(R.id.login_security_input);
        input.setHint(R.string.login_security_code_hint);
        // Only digits can be typed, and the text is trimmed before it is used.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_security_code_title)
                .setMessage(messageId)
                .setView(input)
                .setPositiveButton(R.string.login_security_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh controller carries just the typed code; the failed controller is
                        // not reused for the retry.
                        QBW_CommandResultController ctrl = new QBW_CommandResultController();
                        ctrl.setSecurityCode(input.getText().toString().trim());
                        login(server, ctrl);
                    }
                })
                .setNeutralButton(R.string.login_security_other_ways, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 asks the NAS to mail a code, and any other choice asks the
                        // security question. Both send their request with the failed controller.
                        String[] ways = {getString(R.string.login_security_send_mail), getString(R.string.login_security_answer_question)};
                        QBU_DialogManagerV2.showSingleChoiceDialog2(ServerLoginActivity.this, getString(R.string.login_security_code_title), ways, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            sendSecurityCodeByMail(server, failed);
                                        } else {
                                            askSecurityQuestion(server, failed);
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** The NAS mails a code to the user; then the code is asked for. */
    private void sendSecurityCodeByMail(final QCL_Server server, final QBW_CommandResultController failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A return of 1 shows the sent toast and anything else the failure toast; the code
                // prompt opens again either way.
                final int sent = new AuthController(getApplicationContext()).sendSecurityCodeByMail(server, failed);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ServerLoginActivity.this, sent == 1 ? R.string.login_security_mail_sent : R.string.login_security_mail_failed, Toast.LENGTH_LONG).show();
                        askSecurityCode(server, failed, R.string.login_security_code_message);
                    }
                });
            }
        }, "ServerLoginActivity.sendSecurityCodeByMail").start();
    }

    /** Shows the user's security question and signs in again with the answer. */
    private void askSecurityQuestion(final QCL_Server server, final QBW_CommandResultController failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String question = new AuthController(getApplicationContext()).getSecurityQuestion(server, failed);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no question to show, the user is sent back to the code prompt.
                        if (question == null || question.isEmpty()) {
                            Toast.makeText(ServerLoginActivity.this, R.string.login_security_no_question, Toast.LENGTH_LONG).show();
                            askSecurityCode(server, failed, R.string.login_security_code_message);
                            return;
                        }
                        final EditText input = new EditText(ServerLoginActivity.this);
                        input.setId(R.id.login_security_input);
                        input.setHint(R.string.login_security_answer_hint);
                        QBU_DialogManagerV2.showEditTextDialog(ServerLoginActivity.this, getString(R.string.login_security_question_title), question, input, null,
                                getString(R.string.login_security_sign_in), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry carries only the answer, so if it fails again
                                        // onLoginFailed picks the wrong-answer message.
                                        QBW_CommandResultController ctrl = new QBW_CommandResultController();
                                        ctrl.setSecurityAnswer(input.getText().toString().trim());
                                        login(server, ctrl);
                                    }
                                }, null);
                    }
                });
            }
        }, "ServerLoginActivity.askSecurityQuestion").start();
    }

    /** Offers an admin to install (or turn on) the sync station, then signs in again. */
    private void offerStation(final QCL_Server server, final QBW_CommandResultController failed, final boolean install) {
        // Nothing runs until the admin confirms; the cancel button leaves the failed login without
        // a further message.
        QBU_DialogManagerV2.showMessageDialog2(this, server.getName(),
                getString(install ? R.string.login_station_install_question : R.string.login_station_enable_question), false, null, null,
                getString(install ? R.string.login_station_install : R.string.login_station_enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (install) {
                            chooseStationVolume(server, failed);
                        } else {
                            setUpStation(server, failed, false, null);
                        }
                    }
                }, getString(R.string.cancel), null);
    }

    /** Where the NAS lets the volume be chosen, the admin picks it; then the install runs. */
    private void chooseStationVolume(final QCL_Server server, final QBW_CommandResultController failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The NAS is asked, off the main thread, whether the install volume can be chosen;
                // the volume list is then read from the failed controller.
                final boolean selectable = new AuthController(getApplicationContext()).isInstallStationVolumeSelectable(failed);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!selectable) {
                            // When the volume cannot be chosen, the install runs with an empty
                            // volume.
                            setUpStation(server, failed, true, "");
                            return;
                        }
                        final ArrayList<QCL_VolumeInfo> volumes = failed.getVolumeInfoArrayList();
                        // The labels keep the list's order, so the picked index selects the
                        // matching volume number.
                        String[] labels = new String[volumes.size()];
                        for (int i = 0; i < labels.length; i++) {
                            labels[i] = volumes.get(i).getVolumeLabel();
                        }
                        QBU_DialogManagerV2.showSingleChoiceDialog2(ServerLoginActivity.this, getString(R.string.login_station_choose_volume), labels, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setUpStation(server, failed, true, volumes.get(which).getVolumeNumber());
                                    }
                                });
                    }
                });
            }
        }, "ServerLoginActivity.chooseStationVolume").start();
    }

    /** Installs (it polls the install's status until it ends) or turns on the station, then signs in again. */
    private void setUpStation(final QCL_Server server, final QBW_CommandResultController failed, final boolean install, final String volume) {
        // Shown until the worker's result is posted, and dismissed even when the activity is
        // finishing.
        final Dialog waitDialog = QBU_DialogManagerV2.showTransparentDialog(this, false, false,
                getString(install ? R.string.login_station_installing : R.string.login_station_enabling));
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthController authController = new AuthController(getApplicationContext());
                // An install receives mHandler and the chosen volume. Turning the station on
                // builds control info from the failed login's last IP and port.
                final boolean done = install ? authController.installStation(null, volume, failed, mHandler)
                        : authController.enableStation(new QCL_NASControlInfo(failed.getLastConnectionIP(), failed.getLastConnectionPort(), server), failed);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        if (isFinishing()) {
                            return;
                        }
                        if (done) {
                            // A success leads to a plain login with a fresh controller.
                            login(server);
                        } else {
                            QBU_DialogManagerV2.showMessageDialog(ServerLoginActivity.this, server.getName(),
                                    getString(install ? R.string.login_station_install_failed : R.string.login_station_enable_failed));
                        }
                    }
                });
            }
        }, "ServerLoginActivity.setUpStation").start();
    }

    /**
     * Shows the certificate the NAS presents; trusting it keeps it for this server (AuthController
     * stores it once the login over SSL succeeds), saves the server and signs in again.
     */
    private void askTrustCertificate(final QCL_Server server) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The certificate is fetched from the server's host and port on this worker
                // thread.
                final X509Certificate certificate = CertificateHelper.getServerCertificate(server.getHost(), server.getPortInt());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (certificate == null) {
                            // With no certificate to show, the SSL error message (code 41) is
                            // shown instead.
                            showLoginError(server, 41);
                            return;
                        }
                        // The validity dates use the device's medium date format.
                        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        String message = getString(R.string.login_certificate_message, certificate.getSubjectX500Principal().getName(),
                                certificate.getIssuerX500Principal().getName(), format.format(certificate.getNotBefore()),
                                format.format(certificate.getNotAfter()), getFingerprint(certificate));
                        QBU_DialogManagerV2.showMessageDialog2(ServerLoginActivity.this, getString(R.string.login_certificate_title), message, false, null, null,
                                getString(R.string.login_certificate_trust), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The certificate is stored under the server's id, and the
                                        // server is marked as passing the check and saved before
                                        // the retry, so the new login sees both.
                                        CertificateHelper.setContext(getApplicationContext());
                                        CertificateHelper.accept(server.getUniqueID(), certificate);
                                        server.setSslCertificatePass(true);
                                        mServerController.updateServer(server.getUniqueID(), server);
                                        login(server);
                                    }
                                }, getString(R.string.cancel), null);
                    }
                });
            }
        }, "ServerLoginActivity.askTrustCertificate").start();
    }

    /** The SHA-256 fingerprint, as colon-separated hex bytes. */
    private static String getFingerprint(X509Certificate certificate) {
        StringBuilder fingerprint = new StringBuilder();
        try {
            // Each digest byte becomes two upper-case hex digits, with a colon before every byte
            // but the first; for example, bytes 0x0A and 0xFF give "0A:FF". On an exception,
            // whatever was built so far is returned.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return fingerprint.toString();
    }

    private void openFileList(QCL_Server server) {
        Intent intent = new Intent(this, NasFileListHD.class);
        intent.putExtra("server", server);
        // For a share, when this server is also the default share server and has a default folder,
        // the content is saved there directly. Otherwise the folder selector opens in single or
        // multiple mode, and its result ends the share in onActivityResult.
        if (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1) {
            QCL_Server openInServer = mServerController.getOpenInUploadServer();
            if (openInServer != null && openInServer.getUniqueID().equals(server.getUniqueID())
                    && !openInServer.getOpeninUploadPath().isEmpty()) {
                saveSharedToDefaultFolder(server, openInServer.getOpeninUploadPath());
                return;
            }
            intent.setClass(this, UploadFolderSelectorActivity.class);
            intent.putExtra("function", SystemConfig.ACTION_SEND == 1 ? UploadFolderSelectorActivity.MODE_PICK_FOLDER_TO_SAVE_DATA
                    : UploadFolderSelectorActivity.MODE_PICK_FOLDER_TO_SAVE_DATAS);
            startActivityForResult(intent, REQUEST_SAVE_SHARED);
            return;
        }
        // For a file pick the list opens for a result, which onActivityResult hands back to the
        // calling app.
        if (SystemConfig.ACTION_GET_CONTENT == 1) {
            startActivityForResult(intent, REQUEST_GET_CONTENT);
            return;
        }
        startActivity(intent);
        Intent launchIntent = getIntent();
        // The GoToSettings extra opens settings over the file list once; removing it keeps a later
        // login from doing so again.
        if (launchIntent != null && launchIntent.getIntExtra("GoToSettings", 0) == 1) {
            launchIntent.removeExtra("GoToSettings");
            Intent settingsIntent = new Intent(this, GlobalSettingsActivity.class);
            settingsIntent.putExtra("server", server);
            startActivity(settingsIntent);
        }
    }

    /**
     * Saves the shared content to the default folder for shares with no folder picker, then
     * shows the transfers as the folder selector does; the share is done.
     */
    private void saveSharedToDefaultFolder(final QCL_Server server, final String folderPath) {
        // Captured on the main thread before the worker starts, so the worker does not read the
        // static flag.
        final boolean multiple = SystemConfig.ACTION_SEND_MULTIPLE == 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new controller is used here, separate from the login's controller.
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                if (multiple) {
                    CommonResource.saveFilesToNas(folderPath, CommonResource.getSharingUris(), getContentResolver(), session);
                } else {
                    CommonResource.saveFileToNas(folderPath, CommonResource.getSharingUri(), getContentResolver(), session);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both send flags are cleared before the status screen opens, so a later
                        // login is not routed as a share.
                        SystemConfig.ACTION_SEND = 0;
                        SystemConfig.ACTION_SEND_MULTIPLE = 0;
                        Intent statusIntent = new Intent(ServerLoginActivity.this, TransferStatusCenterActivity.class);
                        statusIntent.putExtra("intent_center_type", 1);
                        statusIntent.putExtra("server", server);
                        startActivity(statusIntent);
                        finish();
                    }
                });
            }
        }, "ServerLoginActivity.saveShared").start();
    }

    private void dismissLoginDialog() {
        if (mLoginDialog != null) {
            // dismiss is wrapped because it can throw once the dialog's window is gone; the field
            // is cleared either way.
            try {
                mLoginDialog.dismiss();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            mLoginDialog = null;
        }
    }

    static String getAutoLoginServerId(Context context) {
        // Stays empty when the table has no row.
        String id = "";
        QCL_AutoLoginServerDatabaseManager db = new QCL_AutoLoginServerDatabaseManager(context);
        Cursor cursor = db.query();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; setAutoLoginServerId keeps at most one.
                id = cursor.getString(cursor.getColumnIndex(QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID));
            }
            cursor.close();
        }
        db.close();
        return id;
    }

    /** Only one server is signed in to automatically: the last one signed in to. */
    static void setAutoLoginServerId(Context context, String serverId) {
        // A null or empty id leaves the stored id in place.
        if (serverId == null || serverId.isEmpty()) {
            return;
        }
        QCL_AutoLoginServerDatabaseManager db = new QCL_AutoLoginServerDatabaseManager(context);
        // Deleting all rows before the insert keeps the table to the one id just given.
        db.deleteAll();
        ContentValues cv = new ContentValues();
        cv.put(QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID, serverId);
        db.insert(cv);
        db.close();
    }
}
