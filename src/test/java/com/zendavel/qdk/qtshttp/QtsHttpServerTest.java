package com.zendavel.qdk.qtshttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkConnectionFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qsync.stubnas.StubNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The system login and the sync station checks of the login path, against the stub NAS. */
@RunWith(RobolectricTestRunner.class)
public class QtsHttpServerTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private StubNas mNas;
    private int mPort;

    @Before
    public void startNas() throws Exception {
        File users = mTemp.newFile("users.properties");
        try (FileOutputStream out = new FileOutputStream(users)) {
            // Each line holds a user, a role and a password. admin is the administrator and bob an
            // ordinary user, which the isAdmin checks of "1" and "0" below rely on.
            out.write("admin=admin,admin123\nbob=user,bob pass+/=\n".getBytes(StandardCharsets.UTF_8));
        }
        mNas = new StubNas(mTemp.newFolder("data"), users);
        // Port 0 lets the stub choose a free port, and start returns the one it picked; each
        // client below is pointed at it.
        mPort = mNas.start(0);
    }

    @After
    public void stopNas() {
        mNas.stop();
    }

    private QtsHttpServer server(String user, String password, int port) {
        QtsHttpServer server = new QtsHttpServer(new QtsHttpServerInfo("127.0.0.1", user, password, false, "", "id", false), RuntimeEnvironment.getApplication());
        // The system port is set on the client after construction, so one helper can target either
        // the stub's port or a closed one.
        server.setSystemPortNum(port);
        return server;
    }

    @Test
    public void loginOpensSystemWithSid() throws Exception {
        // blank, '+', '/' and '=' in the password must survive the encoding
        QtsHttpServer server = server("bob", "bob pass+/=", mPort);
        server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        QtsHttpSystem system = server.openSystem();
        // The SID the stub hands out after a good login is 16 characters long.
        assertEquals(16, system.getSid().length());
        assertEquals("0", system.getIsAdmin());
        assertEquals("StubNAS", server.getSystemInformation(new QtsHttpCancelController()).getModelName());
    }

    @Test
    public void wrongPasswordOrNoNasThrows() throws Exception {
        // The stored password also ends in "+/=", so "bob pass" is wrong and login must raise
        // QtsHttpNotAuthorizedException rather than a network error.
        QtsHttpServer server = server("bob", "bob pass", mPort);
        try {
            server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            fail("login with a wrong password passed");
        } catch (QtsHttpNotAuthorizedException expected) {
        }
        // The failed login left no session, so opening the system must still be refused as
        // unauthorised.
        try {
            server.openSystem();
            fail("system opened without a login");
        } catch (QtsHttpNotAuthorizedException expected) {
        }
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at the end of the try leaves that
        // port with nothing listening, so the call below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            server("bob", "bob pass+/=", closedPort).getSystemInformation(new QtsHttpCancelController());
            fail("no NAS, but an answer");
        } catch (QtsHttpNetworkConnectionFailedException expected) {
        }
    }

    @Test
    public void stationStatusEnableAndInstall() throws Exception {
        QtsHttpServer server = server("admin", "admin123", mPort);
        server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        QtsHttpSystem system = server.openSystem();
        assertEquals("1", system.getIsAdmin());
        SYSAppCenterQPKGEntry qsync = new SYSAppCenterQPKGEntry();
        qsync.setQpkgType(7);
        QtsHttpCancelController cancel = new QtsHttpCancelController();

        // The stub reports the package's state from these public fields, so the test sets the NAS
        // side directly between client calls.
        mNas.qsyncEnabled = false;
        SYSAppCenterQPKGEntry status = system.getQPKGStatus(qsync, cancel);
        assertTrue(status.isInstalled());
        assertFalse(status.isEnabled());
        assertTrue(system.enableQPKG(qsync, cancel));
        assertTrue(system.getQPKGStatus(qsync, cancel).isEnabled());

        mNas.qsyncInstalled = false;
        mNas.qsyncEnabled = false;
        assertFalse(system.getQPKGStatus(qsync, cancel).isInstalled());
        assertTrue(system.installQPKG(qsync, "", cancel));
        // Installation finishes asynchronously on the stub. The loop polls every 200 ms for up to
        // 10 s until the status reaches 5, and the assertions then expect that status to mean
        // installed and enabled.
        long end = System.currentTimeMillis() + 10000;
        while ((status = system.getQPKGStatus(qsync, cancel)).getQpkgStatus() != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(5, status.getQpkgStatus());
        assertTrue(status.isInstalled() && status.isEnabled());
    }
}
