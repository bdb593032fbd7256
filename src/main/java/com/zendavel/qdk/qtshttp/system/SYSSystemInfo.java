package com.zendavel.qdk.qtshttp.system;

/**
 * What the NAS's system login told about its storage.
 */
public class SYSSystemInfo {
    private boolean mHAL = false;
    private boolean mZfsSupport = false;

    public SYSSystemInfo(boolean hal, boolean zfsSupport) {
        mHAL = hal;
        mZfsSupport = zfsSupport;
    }

    /**
     * True when the NAS manages storage in volumes (and pools) that an application can be
     * installed on.
     */
    public boolean isHAL() {
        return mHAL;
    }

    public boolean isZfsSupport() {
        return mZfsSupport;
    }
}
