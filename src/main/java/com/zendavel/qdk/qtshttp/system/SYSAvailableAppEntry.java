package com.zendavel.qdk.qtshttp.system;

/**
 * An application the NAS's App Center offers.
 */
public class SYSAvailableAppEntry {
    private String mQpkgName = "";
    private int mInstallToVolumeSelectable = 0;

    public SYSAvailableAppEntry(String qpkgName, int installToVolumeSelectable) {
        mQpkgName = qpkgName;
        mInstallToVolumeSelectable = installToVolumeSelectable;
    }

    public String getQpkgName() {
        return mQpkgName;
    }

    /**
     * 1 or 3 when the user may pick the volume to install it on.
     */
    public int getInstallToVolumeSelectable() {
        return mInstallToVolumeSelectable;
    }
}
