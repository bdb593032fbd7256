package com.lanmetro.common.library.sdcard;

/**
 * One removable storage volume: its root folder (e.g. "/storage/1234-5678") and its volume id
 * ("1234-5678"), which is also the id the document tree URIs of that volume carry.
 */
public class QCL_StorageInfo {
    public String mAbsolutePath = "";
    public String mUUID = "";

    public QCL_StorageInfo(String absolutePath, String uuid) {
        mAbsolutePath = absolutePath;
        mUUID = uuid;
    }
}
