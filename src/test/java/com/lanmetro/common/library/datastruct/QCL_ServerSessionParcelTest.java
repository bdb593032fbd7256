/*
 * Checks that a server profile and a session survive being written to an Android Parcel and
 * rebuilt from it, under Robolectric. A generic helper writes the value, rewinds the parcel and
 * rebuilds the value through the type's creator. The test then compares fields of the copy,
 * including the local IP list, the function bits and the session's nested server. It also checks
 * that a session's scheme, host and port parts join into a URL.
 */
package com.lanmetro.common.library.datastruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QCL_ServerSessionParcelTest {

    /**
     * setDataPosition(0) rewinds to the start, so createFromParcel reads what was just written.
     * The parcel is recycled in finally even when rebuilding throws.
     */
    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void serverProfileAndSessionSurviveAParcel() {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("uid-1");
        server.setName("office");
        server.setHost("192.168.1.20");
        server.setPort("443");
        server.setSSL("1");
        server.setUsername("alice");
        // The password holds a non-ASCII letter, a space and a plus sign, so the round trip is
        // checked with characters beyond plain ASCII.
        server.setPassword("pä ss+");
        server.setLocalIP(server.converStringToIPList("192.168.1.20,10.0.0.5"));
        server.setFunctionBit(2L);
        server.setSslCertificatePass(true);

        QCL_Server copy = roundTrip(server, QCL_Server.CREATOR);
        assertEquals("uid-1", copy.getUniqueID());
        assertEquals("192.168.1.20", copy.getHost());
        assertEquals(443, copy.getPortInt());
        assertTrue(copy.isSSL());
        assertEquals("pä ss+", copy.getPassword());
        assertEquals("192.168.1.20,10.0.0.5", copy.getLocalIPstring());
        assertTrue(copy.getLocalIP().containsKey("10.0.0.5"));
        assertTrue(copy.isSupport(2L));
        assertTrue(copy.isSslCertificatePass());

        // The session turns the profile's "1"/port into the URL parts the requests concatenate.
        QCL_Session session = new QCL_Session(server.getName(), server.getHost(), server.getUsername(),
                server.getPassword(), true, "sid-9", server.getPort(), server.getSSL(), "5.1.0", "10.0.0.2");
        session.setServer(server);
        session.setQsyncSid("sid-9");

        QCL_Session sessionCopy = roundTrip(session, QCL_Session.CREATOR);
        assertEquals("https://192.168.1.20:443/cgi-bin/",
                sessionCopy.getSSL() + sessionCopy.getServerHost() + sessionCopy.getPort() + "/cgi-bin/");
        assertEquals(443, sessionCopy.getPortInt());
        assertEquals("sid-9", sessionCopy.getQsyncSid());
        assertTrue(sessionCopy.isAdmin());
        assertEquals("uid-1", sessionCopy.getServer().getUniqueID());

        QCL_Session plain = new QCL_Session("n", "nas.local", "", "", false, "s", "8080", "0", "", "");
        assertEquals("http://nas.local:8080", plain.getSSL() + plain.getServerHost() + plain.getPort());
    }
}
