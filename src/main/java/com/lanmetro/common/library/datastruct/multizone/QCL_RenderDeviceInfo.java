package com.lanmetro.common.library.datastruct.multizone;

/**
 * A media renderer the NAS can play to (DLNA, AirPlay, Chromecast or its own output), with its
 * player state.
 */
public class QCL_RenderDeviceInfo {

    private String mDeviceID = "";
    private String mDeviceName = "";
    private String mDeviceType = "";
    private String mType = "";
    private String mIp = "";
    private String mMac = "";
    private String mActive = "";
    private String mMaxVolume = "";
    private QCL_DmcPlayerStatus mDmcPlayerStatus = null;

    public String getDeviceID() { return mDeviceID; }
    public void setDeviceID(String deviceID) { mDeviceID = deviceID; }

    public String getDeviceName() { return mDeviceName; }
    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }

    public void setDeviceType(String deviceType) { mDeviceType = deviceType; }

    /**
     * @return the kind of renderer ("Nas dlna device", "Nas Airplay device", "Nas chromecast
     * device" ...) as the NAS named it, without surrounding blanks.
     */
    public String getBaseDeviceType() { return mDeviceType == null ? "" : mDeviceType.trim(); }

    public void setType(String type) { mType = type; }

    public void setIp(String ip) { mIp = ip; }

    public void setMac(String mac) { mMac = mac; }

    public void setActive(String active) { mActive = active; }

    public void setMaxVolume(String maxVolume) { mMaxVolume = maxVolume; }

    public void setDmcPlayerStatus(QCL_DmcPlayerStatus dmcPlayerStatus) { mDmcPlayerStatus = dmcPlayerStatus; }
}
