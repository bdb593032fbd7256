/*
 * Exercises sign-in from the server list against a stub NAS whose users file defines an admin, a
 * plain user and a user with a two-step code. setUp starts the stub, binds the transfer service by
 * hand and initializes the session manager singleton with AuthController before any login runs.
 * Some tests call ServerLoginActivity.doLogin directly and check how its error code maps to a
 * message. Others build the activity, tap the first server and poll the main looper through
 * waitFor until a dialog or the NasFileListHD intent appears. saveServer is public static so
 * ShareIntoAppTest can store its server the same way.
 */
package com.zendavel.qsync.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.net.Uri;
import android.widget.ListView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.lanmetro.cerificate.CertificateHelper;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import org.apache.http.params.BasicHttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Signing in to the stub NAS from the server list. */
@RunWith(AppTestRunner.class)
public class ServerLoginActivityTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    private int mPort;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        File users = mTmp.newFile("users.properties");
        // Each line reads name=role,password; carol's role carries :246810, the code the two-step
        // test later enters as the right one.
        Files.write(users.toPath(), "alice=admin,secret\nbob=user,bob-pass\ncarol=user:246810,carol-pass\n".getBytes(StandardCharsets.UTF_8));
        mNas = new StubNas(mTmp.newFolder("nas"), users);
        // A free port chosen by the stub, used by every saved server except the HTTPS ones.
        mPort = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();
        // the transfer service the screens bind to
        TransferService service = Robolectric.setupService(TransferService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        // The session manager is a process-wide singleton, so it is initialized again for each
        // test with this test's context and an AuthController, with redirects allowed.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());
    }

    @After
    public void tearDown() {
        mNas.stop();
    }

    private QCL_Server saveServer(String password) {
        // Shorthand for the admin user alice on the plain HTTP port; only the password varies
        // between callers.
        return saveServer(mContext, "Stub NAS", "alice", password, mPort, false);
    }

    /** A server on 127.0.0.1, stored as the server list keeps it and made the app's list. */
    public static QCL_Server saveServer(Context context, String name, String username, String password, int port, boolean ssl) {
        QCL_Server server = new QCL_Server(name, "127.0.0.1");
        server.setPort(String.valueOf(port));
        server.setSSL(ssl ? "1" : "0");
        server.setUsername(username);
        server.setPassword(password);
        QBW_ServerController controller = new QBW_ServerController(context);
        // init() runs before newServer() so the controller is ready to store the entry; the
        // controller is then installed in ServerRuntimeDataManager, where later lookups by unique
        // ID read it.
        controller.init();
        controller.newServer(server);
        ServerRuntimeDataManager.setServerController(controller);
        return server;
    }

    @Test
    public void autoLoginSignsInAndOpensTheFileList() throws Exception {
        QCL_Server server = saveServer("secret");
        // Both the stored server ID and the static useAutoLogin flag are set, so the screen signs
        // in by itself when it is created.
        ServerLoginActivity.setAutoLoginServerId(mContext, server.getUniqueID());
        ServerLoginActivity.useAutoLogin = true;

        ServerLoginActivity activity = Robolectric.buildActivity(ServerLoginActivity.class).setup().get();
        Intent next = null;
        // Up to 300 rounds of 100 ms; intents for other activities are dropped, because only
        // NasFileListHD ends the wait.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null && !NasFileListHD.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
            Thread.sleep(100);
        }

        assertNotNull("NasFileListHD was not opened", next);
        QCL_Server opened = next.getParcelableExtra("server");
        assertEquals(server.getUniqueID(), opened.getUniqueID());
        // the login filled in the NAS's ids, and they were saved
        assertFalse(opened.getNASUid().isEmpty());
        // The controller's stored copy must hold the same UID, proving the login wrote it back and
        // did not only set it on the intent's copy.
        assertEquals(opened.getNASUid(), ServerRuntimeDataManager.getServerController().getServer(server.getUniqueID()).getNASUid());
        // A successful login leaves second_launch set to 1 in the app's private preferences.
        assertEquals(1, mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("second_launch", 0));
    }

    @Test
    public void wrongPasswordIsRefused() {
        QCL_Server server = saveServer("wrong");
        QBW_CommandResultController ctrl = new QBW_CommandResultController();

        // doLogin returns null on failure and reports why through the result controller passed in.
        assertNull(ServerLoginActivity.doLogin(mContext, server, ctrl));
        // a server never signed in to does not know its NAS yet: the NAS's "wrong password" may come
        // from another NAS at that address, so AuthController tells "cannot connect"
        assertEquals(R.string.login_error_connect_failed, ServerLoginActivity.getLoginErrorMessageId(ctrl.getErrorCode()));
        // a failed login is not signed in to again at the next start
        assertEquals("", ServerLoginActivity.getAutoLoginServerId(mContext));

        // once a login has confirmed the NAS, a wrong password is told as such
        server.setPassword("secret");
        // The right password now succeeds, and this first successful login records the NAS's IDs
        // on the saved server.
        assertNotNull(ServerLoginActivity.doLogin(mContext, server, new QBW_CommandResultController()));
        // Re-read from the controller so that the copy tried with the wrong password is the one
        // carrying the recorded NAS IDs.
        QCL_Server saved = ServerRuntimeDataManager.getServerController().getServer(server.getUniqueID());
        saved.setPassword("wrong");
        ctrl = new QBW_CommandResultController();
        assertNull(ServerLoginActivity.doLogin(mContext, saved, ctrl));
        assertEquals(R.string.login_error_wrong_username_or_password, ServerLoginActivity.getLoginErrorMessageId(ctrl.getErrorCode()));
    }

    /** Runs the main looper until check gives a value (the login runs on a worker thread), for up to seconds. */
    private static <T> T waitFor(int seconds, Callable<T> check) throws Exception {
        // Makes seconds × 10 tries 100 ms apart, so 30 gives 300 tries. It returns null on
        // timeout, which lets callers assert absence as well as presence.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Waits for the dialog whose message begins with this text. */
    private static AlertDialog waitForDialog(final String message) throws Exception {
        AlertDialog dialog = waitFor(30, new Callable<AlertDialog>() {
            @Override
            public AlertDialog call() {
                return showingDialog(message);
            }
        });
        // Fails with the awaited text, so a timeout names the dialog that never came.
        assertNotNull("no dialog saying: " + message, dialog);
        return dialog;
    }

    /** The dialog on screen whose message begins with this text; not only the latest, as a screen of an earlier test may still show one. */
    private static AlertDialog showingDialog(String message) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null" instead of throwing. startsWith
            // lets formatted messages match on their fixed opening text.
            if (shown instanceof AlertDialog && shown.isShowing() && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).startsWith(message)) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    private ServerLoginActivity tapServer() {
        ServerLoginActivity activity = Robolectric.buildActivity(ServerLoginActivity.class).setup().get();
        // Row 0 is the server the test saved; each test here stores exactly one.
        ListView list = (ListView) activity.findViewById(R.id.server_login_list);
        shadowOf(list).performItemClick(0);
        return activity;
    }

    private static Intent waitForFileList(int seconds, final ServerLoginActivity activity) throws Exception {
        return waitFor(seconds, new Callable<Intent>() {
            @Override
            public Intent call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Any other started intent is consumed and ignored, and polling continues.
                return next != null && NasFileListHD.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
        });
    }

    @Test
    public void twoStepCodeIsAskedAndAWrongOneRefused() throws Exception {
        // carol is the user whose entry in the users file carries the two-step code.
        saveServer(mContext, "Stub NAS", "carol", "carol-pass", mPort, false);
        ServerLoginActivity activity = tapServer();

        AlertDialog dialog = waitForDialog(mContext.getString(R.string.login_security_code_message));
        ((EditText) dialog.findViewById(R.id.login_security_input)).setText("111111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a refused code the dialog is shown again with the wrong-code message, and it is
        // found by that new text.
        dialog = waitForDialog(mContext.getString(R.string.login_security_code_wrong));
        ((EditText) dialog.findViewById(R.id.login_security_input)).setText("246810");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull("NasFileListHD was not opened", waitForFileList(10, activity));
    }

    @Test
    public void anAdminInstallsTheStation() throws Exception {
        // The stub reports the station as neither installed nor enabled, so the admin alice is
        // asked whether to install it.
        mNas.qsyncInstalled = false;
        mNas.qsyncEnabled = false;
        saveServer("secret");
        ServerLoginActivity activity = tapServer();

        waitForDialog(mContext.getString(R.string.login_station_install_question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the install is polled until it ends, then the login runs again
        assertNotNull("NasFileListHD was not opened", waitForFileList(40, activity));
        // Both stub flags must have been switched on by the install the app requested.
        assertTrue(mNas.qsyncInstalled && mNas.qsyncEnabled);
    }

    @Test
    public void aUserIsToldToAskTheAdministratorForTheStation() {
        // Here the station is installed but disabled, and bob has the user role, so he cannot turn
        // it on himself.
        mNas.qsyncEnabled = false;
        QBW_CommandResultController ctrl = new QBW_CommandResultController();

        assertNull(ServerLoginActivity.doLogin(mContext, saveServer(mContext, "Stub NAS", "bob", "bob-pass", mPort, false), ctrl));
        assertEquals(R.string.login_error_station_ask_admin, ServerLoginActivity.getLoginErrorMessageId(ctrl.getErrorCode()));
    }

    @Test
    public void anUntrustedCertificateIsTrustedOnlyWhenTheUserSaysSo() throws Exception {
        // Stored with SSL on and the stub's HTTPS port, whose certificate no trust store accepts
        // yet.
        QCL_Server server = saveServer(mContext, "Stub NAS", "alice", "secret", mNas.getHttpsPort(), true);
        ServerLoginActivity activity = tapServer();
        // The certificate message takes five format arguments; filled with empty strings and cut
        // to its first 30 characters, it gives a prefix that does not depend on the certificate's
        // details.
        String asked = mContext.getString(R.string.login_certificate_message, "", "", "", "", "").substring(0, 30);

        // refused: the user stays on the server list
        waitForDialog(asked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two seconds with no file list, and the activity still running, show that refusing the
        // certificate left the user on the list.
        assertNull(waitForFileList(2, activity));
        assertFalse(activity.isFinishing());

        ListView list = (ListView) activity.findViewById(R.id.server_login_list);
        // Tapping again asks again, since the refusal was not stored as a decision.
        shadowOf(list).performItemClick(0);
        waitForDialog(asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull("NasFileListHD was not opened", waitForFileList(10, activity));
        // kept for the next start
        assertTrue(mContext.getSharedPreferences(CertificateHelper.CERTIFICATE_DB_NAME, Context.MODE_PRIVATE).contains(server.getUniqueID()));
    }

    @Test
    public void uploadConnectionTakesTheNasCertificateOnlyOnceTrusted() throws Exception {
        try {
            // With false as the second argument the connection to the stub's HTTPS port must fail
            // with IOException; with true the same connection succeeds.
            new QCL_EasySSLSocketFactory("stub-nas", false).connectSocket(null, "127.0.0.1", mNas.getHttpsPort(), null, 0, new BasicHttpParams()).close();
            fail("a certificate the user did not trust was taken");
        } catch (IOException expected) {
        }
        new QCL_EasySSLSocketFactory("stub-nas", true).connectSocket(null, "127.0.0.1", mNas.getHttpsPort(), null, 0, new BasicHttpParams()).close();
    }

    @Test
    public void nasConnectionTakesOnlyTheCertificateTheUserTrusted() throws Exception {
        // the user trusted another certificate for this NAS than the one it shows now
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore loads the platform's default trust store; its first accepted issuer is
        // some system CA, recorded as the certificate trusted for this NAS even though the stub
        // does not present it.
        factory.init((KeyStore) null);
        CertificateHelper.accept("trusted-nas", ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0]);
        URL url = new URL("https://127.0.0.1:" + mNas.getHttpsPort() + "/");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        QCL_QNAPCommonResource.setConnectionInfo(connection, "trusted-nas", true, mContext);
        try {
            // getResponseCode connects and performs the handshake, which must fail because the
            // stub's certificate is not the recorded one.
            connection.getResponseCode();
            fail("a certificate other than the trusted one was taken");
        } catch (IOException expected) {
        }
        // The stub's actual certificate is fetched and recorded, and a fresh connection is opened,
        // because the failed one is not reused.
        CertificateHelper.accept("trusted-nas", CertificateHelper.getServerCertificate("127.0.0.1", mNas.getHttpsPort()));
        connection = (HttpsURLConnection) url.openConnection();
        QCL_QNAPCommonResource.setConnectionInfo(connection, "trusted-nas", true, mContext);
        connection.getResponseCode();
    }

    /** Taps the only server of the list and returns the file list it opens for the pick. */
    private static Intent tapServer(ServerLoginActivity activity) throws Exception {
        // Unlike the no-argument tapServer, this reuses a live activity and requires the first
        // started intent to be the file list.
        shadowOf((ListView) activity.findViewById(R.id.server_login_list)).performItemClick(0);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                assertEquals(NasFileListHD.class.getName(), next.getComponent().getClassName());
                return next;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the file list was not opened");
    }

    @Test
    public void fileIsPickedForAnotherAppAfterOneBackOut() throws Exception {
        saveServer("secret");
        // A GET_CONTENT request for any type, as another app would send it to pick a file.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setClass(mContext, ServerLoginActivity.class).setType("*/*");
        ServerLoginActivity activity = Robolectric.buildActivity(ServerLoginActivity.class, request).setup().get();

        // the user backs out of the file list: the request stays open for the file list to pick
        shadowOf(activity).receiveResult(tapServer(activity), Activity.RESULT_CANCELED, null);
        // The cancelled result must not finish the screen, and the static
        // SystemConfig.ACTION_GET_CONTENT marker stays at 1 while the pick is pending.
        assertFalse(activity.isFinishing());
        assertEquals(1, SystemConfig.ACTION_GET_CONTENT);

        // then picks a file: it goes back to the asking app
        Uri picked = Uri.parse("content://com.zendavel.qsync.fileprovider/root/notes.txt");
        // The second tap's file list returns OK with the picked URI, which the login screen passes
        // on as its own result.
        shadowOf(activity).receiveResult(tapServer(activity), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getData());
        // The marker is reset to 0 once the pick has been answered.
        assertEquals(0, SystemConfig.ACTION_GET_CONTENT);
    }
    @Test
    public void cloudIdServerIsTriedThroughTheCloudLinkLast() throws Exception {
        // a NAS added through a cloud ID has a vlink ID; its address here does not answer
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the direct address refuses the connection.
        int deadPort = closed.getLocalPort();
        closed.close();
        QCL_Server server = new QCL_Server("Cloud NAS", "127.0.0.1");
        server.setPort(String.valueOf(deadPort));
        server.setSSL("0");
        server.setUsername("alice");
        server.setPassword("secret");
        // The vlink ID is written into the private mVlinkId field by reflection, making this a
        // cloud-ID server.
        Field vlinkId = QCL_Server.class.getDeclaredField("mVlinkId");
        vlinkId.setAccessible(true);
        vlinkId.set(server, "VLINK-CLOUD-NAS");
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.init();
        controller.newServer(server);
        ServerRuntimeDataManager.setServerController(controller);
        // With debug logging on, each request URL reaches ShadowLog, where the test reads which
        // ports were tried.
        DebugLog.setEnable(mContext, true);

        ServerLoginActivity activity = Robolectric.buildActivity(ServerLoginActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.server_login_list)).performItemClick(0);
        AlertDialog dialog = null;
        // Up to 600 rounds of 100 ms, about a minute, because both connection attempts must fail
        // before the error dialog appears.
        for (int i = 0; i < 600 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = showingDialog(activity.getString(R.string.login_error_connect_failed));
            Thread.sleep(100);
        }

        // the address first, then the tunnel's local port; the tunnel stand-in refuses, so no answer
        assertNotNull(dialog);
        List<String> tried = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("qsyncsrvPrepare.cgi")) {
                tried.add(item.msg.replaceAll(".*//127.0.0.1:(\\d+)/.*", "$1"));
            }
        }
        // The exact order is asserted: first the dead direct port, then the tunnel's failed
        // default local mapped port.
        assertEquals(Arrays.asList(String.valueOf(deadPort), String.valueOf(TutkTunnelWrapper.FAILED_DEFAULT_LOCAL_MAPPED_PORT)), tried);
    }
}
