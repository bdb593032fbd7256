package com.zendavel.qdk.qtshttp.system;

/**
 * A storage volume of the NAS.
 */
public class SYSVolumeInfo {
    private String mVolumeNumber = "";
    private String mVolumeLabel = "";
    private int mVolumeStatus = -1;

    public SYSVolumeInfo(String volumeNumber, String volumeLabel, int volumeStatus) {
        mVolumeNumber = volumeNumber;
        mVolumeLabel = volumeLabel;
        mVolumeStatus = volumeStatus;
    }

    public String getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    /**
     * 0 or more when the volume is usable, negative when not (e.g. not ready, degraded beyond use).
     */
    public int getVolumeStatus() {
        return mVolumeStatus;
    }
}
