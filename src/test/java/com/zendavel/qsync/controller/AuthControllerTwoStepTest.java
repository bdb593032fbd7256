/*
 * Signs in against a StubNas with AuthController. A user who needs a second step is tried with no
 * code, a wrong code and the right one. A plain user signs in through an address list entry, and
 * the security question language is taken from the default locale. verify calls
 * loginTwoStepVerification and treats a non-empty sid as signed in; any other outcome must carry
 * error code 49. Each NAS test starts its own StubNas on a fresh folder and stops it in finally.
 */
package com.zendavel.qsync.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.stubnas.StubNas;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/** Two-step verification: the NAS asks for the second step, and the code signs in. */
@RunWith(AppTestRunner.class)
public class AuthControllerTwoStepTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** Sends the second step with this code; returns whether it signed in. */
    private static boolean verify(AuthController auth, QCL_Server server, int port, String code) {
        // The controller carries the address, port and code into the call and receives the error
        // code back from it.
        QBW_CommandResultController ctrl = new QBW_CommandResultController();
        ctrl.setLastConnectionIP("127.0.0.1");
        ctrl.setLastConnectionPort(String.valueOf(port));
        ctrl.setSecurityCode(code);
        QCL_Session session = auth.loginTwoStepVerification(new QBW_AuthInfo(server, null, null, null, false), ctrl,
                AuthController.TWO_STEP_VERIFY_BY_CODE);
        // A null sid and an empty sid both count as not signed in.
        boolean signedIn = session.getSid() != null && !session.getSid().isEmpty();
        if (!signedIn) {
            // A failed attempt must end with 49, which the message ties to the NAS asking for the
            // second step, so any other failure breaks the test here instead of passing as a
            // refusal.
            assertEquals("the NAS asks for the second step", 49, ctrl.getErrorCode());
        }
        return signedIn;
    }

    @Test
    public void signsInWithTheSecondStepCode() throws Exception {
        File users = mTmp.newFile("users.properties");
        // This account's line has a part after 'user:' whose digits are the code the last verify
        // call sends; the account in the next test has no such part.
        Files.write(users.toPath(), "carol=user:246810,carol-pass\n".getBytes(StandardCharsets.UTF_8));
        StubNas nas = new StubNas(mTmp.newFolder("nas"), users);
        int port = nas.start(0);
        try {
            QCL_Server server = new QCL_Server("Stub NAS", "127.0.0.1");
            server.setPort(String.valueOf(port));
            server.setSSL("0");
            server.setUsername("carol");
            server.setPassword("carol-pass");
            AuthController auth = new AuthController(RuntimeEnvironment.getApplication());

            // The three calls reuse one AuthController and one server and run in order: empty
            // code, wrong code, then the right code.
            assertFalse("the password alone does not sign in", verify(auth, server, port, ""));
            assertFalse("a wrong code does not sign in", verify(auth, server, port, "135790"));
            assertTrue("the code signs in", verify(auth, server, port, "246810"));
            // The server's firmware version is expected to be filled in by the successful login.
            assertFalse("the login learnt the NAS's firmware", server.getFWversion().isEmpty());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void anAddressWithoutAPortSignsInOnTheServersPort() throws Exception {
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "dave=user,dave-pass\n".getBytes(StandardCharsets.UTF_8));
        StubNas nas = new StubNas(mTmp.newFolder("nas"), users);
        int port = nas.start(0);
        try {
            QCL_Server server = new QCL_Server("Stub NAS", "127.0.0.1");
            server.setPort(String.valueOf(port));
            server.setSSL("0");
            server.setUsername("dave");
            server.setPassword("dave-pass");
            ArrayList<QCL_IPInfoItem> addresses = new ArrayList<>();
            // The address entry has an empty string as its second argument, and the test expects
            // the login to succeed anyway on the port set on the server.
            addresses.add(new QCL_IPInfoItem("127.0.0.1", "", QCL_PrivacyUtil.CONNECT_IP_TYPE_LAN, 0, server.getCuid(), true, false));

            QCL_Session session = new AuthController(RuntimeEnvironment.getApplication())
                    .login(new QBW_AuthInfo(server, addresses, null, null, false), new QBW_CommandResultController());

            assertFalse("signed in on the server's port", session.getSid() == null || session.getSid().isEmpty());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void securityQuestionsComeInTheGermanOrCzechOfTheDevice() {
        // Locale.setDefault is process-wide, so the saved locale is put back in finally for later
        // tests.
        Locale saved = Locale.getDefault();
        try {
            AuthController auth = new AuthController(RuntimeEnvironment.getApplication());
            // The controller is built before either locale is set, so the two different results
            // show the mapping reads the default locale at call time.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("GER", auth.securityQuestionLanguageMapping());
            Locale.setDefault(new Locale("cs", "CZ"));
            assertEquals("CZE", auth.securityQuestionLanguageMapping());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
