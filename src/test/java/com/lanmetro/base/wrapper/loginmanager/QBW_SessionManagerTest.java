/*
 * Exercises the session manager singleton with a fake authentication API that signs in only when
 * the server password is "right". init installs the fake through a configuration builder with
 * redirect support on, and it must run before acquireSession. The fake's counters show how many
 * real logins the manager made and which address it tried first. The tests cover the per-server
 * session cache, failed logins and a redirect to HTTPS on a reported port.
 */
package com.lanmetro.base.wrapper.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QBW_SessionManagerTest {

    /** Signs in when the password is "right" and counts the logins; the first address tried is kept. */
    static class CountingAuth implements QBW_AuthenticationAPI {
        /**
         * Each login adds one, and the sid "sid-N" uses this count, so a sid tells which login
         * produced a session.
         */
        int logins = 0;
        String firstAddress = "";

        public QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController ctrl) {
            logins++;
            // Only the first entry of the address list is recorded, which shows the order in which
            // the manager tries addresses.
            firstAddress = info.getIPInfoList().get(0).getAddress();
            QCL_Session session = new QCL_Session();
            if ("right".equals(info.getServer().getPassword())) {
                session.setSid("sid-" + logins);
                session.setServer(info.getServer());
            } else {
                // A failed login still returns a session object, with an empty sid, and reports
                // error 3 through the controller.
                ctrl.setErrorCode(3);
            }
            return session;
        }
        /**
         * The other methods return fixed results, so only login decides the outcome.
         */
        public QCL_Session loginTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController c, int verifyType) { return null; }
        public boolean logout(QCL_Session session, QBW_CommandResultController c) { return true; }
        public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController c) { return true; }
        public boolean verify(QCL_Session session, QBW_CommandResultController c) { return true; }
        public int getQsyncSid(QCL_Session session, QBW_CommandResultController c) { return 0; }
        public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController c) { return ""; }
        public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController c) { return 0; }
        public int getStationInstallStatus(QBW_CommandResultController c) { return 0; }
        public boolean isInstallStationVolumeSelectable(QBW_CommandResultController c) { return false; }
        public boolean installStation(Object nas, String volumeIndex, QBW_CommandResultController c, Handler h) { return false; }
        public boolean enableStation(Object nas, QBW_CommandResultController c) { return false; }
        public boolean enableWebServer(Object nas, QBW_CommandResultController c) { return false; }
        public void updateQDKServerInfo(QCL_Session session) { }
        public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController c) { return true; }
    }

    private static QCL_Server server(String id, String password) {
        // Each server has the typed host plus a different external address, so the test can see
        // which one the manager tries first.
        QCL_Server server = new QCL_Server("NAS", "192.168.1.10");
        server.setUniqueID(id);
        server.setUsername("alice");
        server.setPassword(password);
        server.setExternalIP("203.0.113.7");
        return server;
    }

    private static CountingAuth init() {
        CountingAuth auth = new CountingAuth();
        // Initialising the singleton again in each test swaps in a fresh fake, with the status
        // listener left null.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setAuthenticationAPI(auth).seLoginStatusListener(null).setSupportRedirect(true).build());
        return auth;
    }

    @Test
    public void oneSessionPerServerUntilRemoved() {
        CountingAuth auth = init();
        QBW_SessionManager manager = QBW_SessionManager.acquireSingletonObject();
        QCL_Server nas = server("nas-1", "right");

        QCL_Session first = manager.acquireSession(nas, new QBW_CommandResultController());
        QCL_Session again = manager.acquireSession(nas, new QBW_CommandResultController());
        assertEquals("sid-1", first.getSid());
        // The second acquire returns the cached object and makes no login, so logins stays at 1.
        assertSame(first, again);
        assertEquals(1, auth.logins);
        // the host the user typed is tried before the external address
        assertEquals("192.168.1.10", auth.firstAddress);

        // another server gets its own session
        QCL_Session other = manager.acquireSession(server("nas-2", "right"), new QBW_CommandResultController());
        // Sessions are kept per unique id, so a second id leads to a second login.
        assertNotSame(first, other);
        assertEquals(2, auth.logins);

        // after a logout the session is dropped and the next acquire signs in again
        manager.removeSession(first);
        assertEquals("sid-3", manager.acquireSession(nas, new QBW_CommandResultController()).getSid());
        // a retry asks for a fresh login even while a session is kept
        assertEquals("sid-4", manager.acquireSession(nas, true, new QBW_CommandResultController()).getSid());
    }

    @Test
    public void failedLoginKeepsNoSessionAndReportsItsError() {
        CountingAuth auth = init();
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        QCL_Server nas = server("nas-wrong", "wrong");

        QBW_CommandResultController ctrl = new QBW_CommandResultController();
        QCL_Session session = manager.acquireSession(nas, ctrl);
        assertEquals("", session.getSid());
        assertEquals(3, ctrl.getErrorCode());
        // A failed login is not cached, so the next acquire logs in again and makes 2 logins.
        manager.acquireSession(nas, new QBW_CommandResultController());
        assertEquals(2, auth.logins);
    }

    @Test
    public void aServerRedirectedToHttpsKeepsItsSession() {
        CountingAuth auth = new CountingAuth() {
            @Override
            public QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController ctrl) {
                // A plain HTTP login answers with error 128 and redirect port 8081. Because only
                // an SSL login reaches super.login, the sid-1 result shows that the manager
                // retried over SSL on that port.
                if (!info.getServer().isSSL()) {
                    ctrl.setErrorCode(128);
                    ctrl.setRedirectPort("8081");
                    return new QCL_Session();
                }
                return super.login(info, ctrl);
            }
        };
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setAuthenticationAPI(auth).seLoginStatusListener(null).setSupportRedirect(true).build());
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        // no unique id: the session is kept by address, port and user
        QCL_Server nas = new QCL_Server("NAS", "192.168.1.20");
        nas.setUsername("alice");
        nas.setPassword("right");
        nas.setPort("8080");

        // Only the retried SSL login reaches super.login, so it counts as login 1 and gives sid-1.
        QCL_Session first = manager.acquireSession(nas, new QBW_CommandResultController());
        assertEquals("sid-1", first.getSid());
        // The manager writes the redirect port back into the caller's server object.
        assertEquals("8081", nas.getPort());
        // The changed port and SSL flag still find the same cached session, with no new login.
        assertSame(first, manager.acquireSession(nas, new QBW_CommandResultController()));
        assertEquals(1, auth.logins);
    }
}
