package com.lanmetro.common.library.datastruct;

/**
 * A NAS volume (or, on a ZFS NAS, a storage pool) a station can be installed to.
 */
public class QCL_VolumeInfo {

    private boolean mStoragePool = false;
    private String mVolumeLabel = "";
    private String mVolumeNumber = "";

    public QCL_VolumeInfo() {
    }

    /** @param storagePool true when the entry is a storage pool rather than a volume */
    public QCL_VolumeInfo(boolean storagePool) {
        mStoragePool = storagePool;
    }

    public void setVolumeLabel(String volumeLabel) { mVolumeLabel = volumeLabel; }

    public void setVolumeNumber(String volumeNumber) { mVolumeNumber = volumeNumber; }

    public String getVolumeLabel() { return mVolumeLabel; }

    public String getVolumeNumber() { return mVolumeNumber; }
}
