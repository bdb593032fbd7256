/*
 * Callback that receives sync status: a NAS or local deletion, or a missing NAS file.
 */
package com.zendavel.qsync.process;

public interface SyncProcessListener {
    enum Status {
        DELETE_NAS_FILE,
        DELETE_LOCAL_FILE,
        NAS_FILE_NON_EXIST
    }

    void updateStatus(Status status);
}
