package com.zendavel.qsync.multizone;

/**
 * The media renderer audio or video is played on: its id and its type (DLNA or AirPlay), as
 * DmcController addresses it.
 */
public class OutputDeviceInfo {
    private String mRenderDeviceID = "";
    private String mRenderDeviceType = "";

    public OutputDeviceInfo(String renderDeviceID, String renderDeviceType) {
        mRenderDeviceID = renderDeviceID != null ? renderDeviceID : "";
        mRenderDeviceType = renderDeviceType != null ? renderDeviceType : "";
    }

    public String getRenderDeviceID() {
        return mRenderDeviceID;
    }

    public String getRenderDeviceType() {
        return mRenderDeviceType;
    }
}
