package com.lanmetro.common.library.search.udpsearch;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searches the LAN by broadcasting a QCL_Protocols search request. A receive thread repeats the
 * request every RESEND_INTERVAL_MS until stopped and takes in the replies: start() collects them
 * as a device list, asyncStartEx() hands each reply to an event. Where a broadcast cannot reach
 * the NAS, the system property SEARCH_ADDRESS_PROPERTY ("host" or "host:port") names where the
 * request goes instead.
 */
public class QCL_UDPControllPoint {

    public static final String SEARCH_ADDRESS_PROPERTY = "qcl.search.address";

    private static final int RESEND_INTERVAL_MS = 2000;
    private static final int MAX_PACKET_SIZE = 65507;

    private final ArrayList<QCL_ServerDeviceItem> mDeviceList = new ArrayList<>();
    private DatagramSocket mSocket = null;
    private Thread mReceiveThread = null;

    public QCL_UDPControllPoint() {
    }

    /**
     * Starts collecting replies; getDeviceList gives the servers found so far, one per MAC.
     */
    public synchronized void start() throws SocketException {
        synchronized (mDeviceList) {
            mDeviceList.clear();
        }
        startReceive(null);
    }

    public void stop() {
        stopReceive();
    }

    /**
     * Starts searching and fires event for every reply, repeated ones included.
     */
    public synchronized void asyncStartEx(QCL_PacketReceivedEvent event) throws SocketException {
        startReceive(event);
    }

    public void asyncStop() {
        stopReceive();
    }

    public ArrayList<QCL_ServerDeviceItem> getDeviceList() {
        synchronized (mDeviceList) {
            return new ArrayList<>(mDeviceList);
        }
    }

    private void startReceive(final QCL_PacketReceivedEvent event) throws SocketException {
        stopReceive();

        final DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(RESEND_INTERVAL_MS);
        mSocket = socket;

        mReceiveThread = new Thread("QCL_UDPControllPoint") {
            @Override
            public void run() {
                byte[] buffer = new byte[MAX_PACKET_SIZE];
                try {
                    sendSearchRequest(socket);
                    while (!socket.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            sendSearchRequest(socket);
                            continue;
                        }
                        onPacketReceived(packet, event);
                    }
                } catch (IOException e) {
                    // closing the socket ends receive() with an exception
                    if (!socket.isClosed()) {
                        DebugLog.log(e);
                    }
                }
            }
        };
        mReceiveThread.start();
    }

    private void stopReceive() {
        DatagramSocket socket = mSocket;
        mSocket = null;
        mReceiveThread = null;
        if (socket != null) {
            socket.close();
        }
    }

    private void sendSearchRequest(DatagramSocket socket) throws IOException {
        byte[] request = new byte[QCL_Protocols.HEADER_LENGTH];
        request[0] = QCL_Protocols.MAGIC[0];
        request[1] = QCL_Protocols.MAGIC[1];
        request[3] = (byte) QCL_Protocols.CMD_SEARCH_REQUEST;

        String[] address = System.getProperty(SEARCH_ADDRESS_PROPERTY, "255.255.255.255").split(":");
        int port = address.length > 1 ? Integer.parseInt(address[1]) : QCL_Protocols.SEARCH_PORT;
        socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address[0]), port));
    }

    private void onPacketReceived(DatagramPacket packet, QCL_PacketReceivedEvent event) {
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        if (QCL_Protocols.getCmdHeaderCommandId(data) != QCL_Protocols.CMD_SERVER_INFO) {
            return;
        }

        if (event != null) {
            QCL_PacketReceivedEventParam param = new QCL_PacketReceivedEventParam();
            param.setByteArrayData(data);
            // "/192.168.1.2": QCL_SearchController takes the text after the slash
            param.setLocalAddress(packet.getAddress().toString());
            event.fire(param);
            return;
        }

        String mac = QCL_Protocols.getCmdHeaderMacAddress(data);
        byte[] name = new byte[256];
        int length = QCL_Protocols.getTagData(data, data.length, 1, name, name.length);
        QCL_ServerDeviceItem item = new QCL_ServerDeviceItem(new String(name, 0, length).trim(),
                packet.getAddress().getHostAddress(), mac);
        synchronized (mDeviceList) {
            for (QCL_ServerDeviceItem device : mDeviceList) {
                if (device.getMacAddress().equals(mac)) {
                    return;
                }
            }
            mDeviceList.add(item);
        }
    }
}
