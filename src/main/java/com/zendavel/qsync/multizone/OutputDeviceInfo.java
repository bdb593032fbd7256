/*
 * Holds a renderer's id and type, and a name, for the multi-zone code. Every setter and the
 * two-argument constructor turn a null argument into an empty string. All three fields start
 * empty, so the getters never return null.
 */
package com.zendavel.qsync.multizone;

/**
 * The media renderer audio or video is played on: its id and its type (DLNA or AirPlay), as
 * DmcController addresses it.
 */
public class OutputDeviceInfo {
    private String mRenderDeviceID = "";
    private String mRenderDeviceType = "";
    private String mRenderDeviceName = "";

    public OutputDeviceInfo() {
    }

    public OutputDeviceInfo(String renderDeviceID, String renderDeviceType) {
        // A renderer with a null id or type is stored with an empty string in that field.
        mRenderDeviceID = renderDeviceID != null ? renderDeviceID : "";
        mRenderDeviceType = renderDeviceType != null ? renderDeviceType : "";
    }

    public String getRenderDeviceID() {
        return mRenderDeviceID;
    }

    public String getRenderDeviceType() {
        return mRenderDeviceType;
    }

    public void setRenderDeviceID(String renderDeviceID) {
        mRenderDeviceID = renderDeviceID != null ? renderDeviceID : "";
    }

    public void setRenderDeviceType(String renderDeviceType) {
        mRenderDeviceType = renderDeviceType != null ? renderDeviceType : "";
    }

    public void setRenderDeviceName(String renderDeviceName) {
        mRenderDeviceName = renderDeviceName != null ? renderDeviceName : "";
    }
}
