package com.lanmetro.common.library.search.upnpsearch;

import android.content.Context;
import android.util.Xml;

import com.lanmetro.debugtools.DebugLog;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * UPnP search over SSDP: search() multicasts an M-SEARCH for root devices, and for every answer
 * the device description at its LOCATION is read for the friendly name and manufacturer.
 */
public class QCL_UPNPControllPoint {

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int TIMEOUT_MS = 3000;

    private final DeviceList mDeviceList = new DeviceList();
    private final Set<String> mLocations = new HashSet<>();
    private DatagramSocket mSocket = null;

    public QCL_UPNPControllPoint(Context context) {
    }

    public synchronized void start() throws SocketException {
        stop();
        synchronized (mDeviceList) {
            mDeviceList.clear();
            mLocations.clear();
        }

        final DatagramSocket socket = new DatagramSocket();
        mSocket = socket;
        new Thread("QCL_UPNPControllPoint") {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        onResponse(new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8"));
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            DebugLog.log(e);
                        }
                    }
                }
            }
        }.start();
    }

    public void search() {
        final DatagramSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        new Thread("QCL_UPNPControllPoint search") {
            @Override
            public void run() {
                String request = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 3\r\n"
                        + "ST: upnp:rootdevice\r\n\r\n";
                try {
                    byte[] data = request.getBytes("UTF-8");
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }.start();
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    public DeviceList getDeviceList() {
        synchronized (mDeviceList) {
            DeviceList list = new DeviceList();
            list.addAll(mDeviceList);
            return list;
        }
    }

    private void onResponse(String response) {
        String location = null;
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals("LOCATION")) {
                location = line.substring(colon + 1).trim();
            }
        }
        if (location == null) {
            return;
        }
        synchronized (mDeviceList) {
            if (!mLocations.add(location)) {
                return;
            }
        }

        Device device = readDescription(location);
        if (device != null) {
            synchronized (mDeviceList) {
                mDeviceList.add(device);
            }
        }
    }

    /**
     * The device element's friendlyName and manufacturer; null when the description cannot be
     * read.
     */
    private Device readDescription(String location) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String friendlyName = "";
            String manufacturer = "";
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("friendlyName".equals(parser.getName()) && friendlyName.isEmpty()) {
                        friendlyName = parser.nextText().trim();
                    } else if ("manufacturer".equals(parser.getName()) && manufacturer.isEmpty()) {
                        manufacturer = parser.nextText().trim();
                    }
                }
                eventType = parser.next();
            }
            return new Device(friendlyName, location, manufacturer);
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
