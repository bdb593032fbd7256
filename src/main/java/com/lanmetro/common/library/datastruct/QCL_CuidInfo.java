package com.lanmetro.common.library.datastruct;

/**
 * The identity a NAS reports before or at login: its cloud unique id and first MAC address.
 */
public class QCL_CuidInfo {

    private String mCuid = "";
    private String mMac0 = "";

    public void setCuid(String cuid) { mCuid = cuid; }

    public void setMac0(String mac0) { mMac0 = mac0; }
}
