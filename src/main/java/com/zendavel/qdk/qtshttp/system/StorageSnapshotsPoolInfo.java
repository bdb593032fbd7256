package com.zendavel.qdk.qtshttp.system;

/**
 * A storage pool of a NAS whose storage supports snapshots (ZFS).
 */
public class StorageSnapshotsPoolInfo {
    private String mPoolID = "";

    public StorageSnapshotsPoolInfo(String poolID) {
        mPoolID = poolID;
    }

    public String getPoolID() {
        return mPoolID;
    }
}
