/*
 * Stand-in for the NAS's answer to the app's LAN search (UDP, the packets QCL_Protocols describes);
 * it is not the NAS. StubNas starts it: it answers every search request that reaches it with one
 * server-info reply telling the stub NAS's name, model, firmware version, MAC (made from the data
 * folder, as the HTTP API's MAC0) and the HTTP port it serves on. Like the HTTP API it listens on
 * 127.0.0.1 only, on the search port 9920, or on a free port when 9920 is taken (it then prints
 * that port). A broadcast does not reach it: the system property qcl.search.address=<host>[:<port>]
 * points the app's search at it (README).
 */
package com.zendavel.qsync.stubnas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubNasSearch {
    static final int SEARCH_PORT = 9920;
    static final int CMD_SEARCH_REQUEST = 0, CMD_SERVER_INFO = 1;

    private final StubNas mNas;
    private final String mNasId;
    private final DatagramSocket mSocket;

    StubNasSearch(StubNas nas, String nasId) throws IOException {
        mNas = nas;
        mNasId = nasId;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), SEARCH_PORT));
        } catch (BindException e) {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            System.out.println("stub NAS search: port " + SEARCH_PORT + " is taken, answering on port " + socket.getLocalPort());
        }
        mSocket = socket;
        Thread thread = new Thread(this::serve, "StubNasSearch");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() { return mSocket.getLocalPort(); }

    void stop() { mSocket.close(); }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                byte[] d = packet.getData();
                if (packet.getLength() < 16 || d[0] != 'Q' || d[1] != 'C' || ((d[2] & 0xff) << 8 | d[3] & 0xff) != CMD_SEARCH_REQUEST) continue;
                byte[] reply = reply();
                mSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!mSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Header "QC", command, MAC, firmware major.minor.patch, 3 zero bytes; then the tags. */
    private byte[] reply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(mNasId.substring(2 * i, 2 * i + 2), 16);
        out.write(0 + 'Q');
        out.write(0 + 'C');
        out.write(0);
        out.write(CMD_SERVER_INFO);
        out.write(mac, 0, 6);
        String[] version = mNas.firmwareVersion.split("\\.");
        for (int i = 0; i < 3; i++) out.write(i < version.length ? Integer.parseInt(version[i]) : 0);
        out.write(new byte[3], 0, 3);
        // the names as get_sysinfo tells them
        tag(out, 1, "stubnas".getBytes(StandardCharsets.UTF_8));
        tag(out, 40, "StubNAS".getBytes(StandardCharsets.UTF_8));
        tag(out, 41, "StubNAS".getBytes(StandardCharsets.UTF_8));
        tag(out, 73, "StubNAS".getBytes(StandardCharsets.UTF_8));
        tag(out, 32, new byte[]{1});
        // the HTTP API's port; there is no https, so the web and secure ports are off
        int port = mNas.getPort();
        tag(out, 53, new byte[]{(byte) (port >> 8), (byte) port});
        tag(out, 257, new byte[]{0});
        tag(out, 258, new byte[]{0});
        tag(out, 259, new byte[]{0});
        tag(out, 16, mac);
        return out.toByteArray();
    }

    /** Writes one tag of a search reply: its number and length as two bytes each, then its value. */
    public static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag >> 8);
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
