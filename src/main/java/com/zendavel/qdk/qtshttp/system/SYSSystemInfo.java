package com.zendavel.qdk.qtshttp.system;

/**
 * What the NAS's system login told about its storage.
 */
public class SYSSystemInfo {
    private boolean mHAL = false;

    public SYSSystemInfo(boolean hal) {
        mHAL = hal;
    }

    /**
     * True when the NAS manages storage in volumes (and pools) that an application can be
     * installed on.
     */
    public boolean isHAL() {
        return mHAL;
    }
}
