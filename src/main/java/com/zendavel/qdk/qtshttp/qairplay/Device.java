/*
 * Holds one AirPlay device as the NAS lists it, set only by the constructor. Only the id, name and
 * MAC can be read back; the id is the did that QAirPlayInterface methods take.
 */
package com.zendavel.qdk.qtshttp.qairplay;

/**
 * A device the NAS's AirPlay service can play on.
 */
public class Device {
    private String mDeviceID;
    private String mDeviceName;
    private String mMac;
    private String mProtocolVersion;
    private String mModel;
    private String mDeviceType;

    public Device(String deviceID, String deviceName, String mac, String protocolVersion, String model, String deviceType) {
        mDeviceID = deviceID;
        mDeviceName = deviceName;
        mMac = mac;
        mProtocolVersion = protocolVersion;
        mModel = model;
        mDeviceType = deviceType;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getMac() {
        return mMac;
    }
}
