package com.zendavel.qdk.qtshttp.system;

/**
 * One App Center package (QPKG) and its state on the NAS. The caller sets the type; QtsHttpSystem
 * fills the rest from the NAS's answer.
 */
public class SYSAppCenterQPKGEntry {
    /** The sync station (Qsync Central). */
    public static final int QPKG_TYPE_QSYNC = 7;

    private int mQpkgType = -1;
    private int mQpkgStatus = -1;
    private int mQpkgDownloadPercent = -1;
    private int mQpkgInstallPercent = -1;
    private boolean mInstalled = false;
    private boolean mEnabled = false;

    public void setQpkgType(int qpkgType) {
        mQpkgType = qpkgType;
    }

    public int getQpkgType() {
        return mQpkgType;
    }

    /**
     * The package's name in the App Center, "" for a type this library does not know.
     */
    public String getQpkgName() {
        switch (mQpkgType) {
            case QPKG_TYPE_QSYNC:
                return "QsyncServer";
            default:
                return "";
        }
    }

    /**
     * The state of the package's install task: 0 queued, 1 downloading, 2 downloaded,
     * 3 installing, 5 done; -1 while none runs.
     */
    public int getQpkgStatus() {
        return mQpkgStatus;
    }

    public void setQpkgStatus(int qpkgStatus) {
        mQpkgStatus = qpkgStatus;
    }

    /** -1 when not known. */
    public int getQpkgDownloadPercent() {
        return mQpkgDownloadPercent;
    }

    public void setQpkgDownloadPercent(int qpkgDownloadPercent) {
        mQpkgDownloadPercent = qpkgDownloadPercent;
    }

    /** -1 when not known. */
    public int getQpkgInstallPercent() {
        return mQpkgInstallPercent;
    }

    public void setQpkgInstallPercent(int qpkgInstallPercent) {
        mQpkgInstallPercent = qpkgInstallPercent;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
