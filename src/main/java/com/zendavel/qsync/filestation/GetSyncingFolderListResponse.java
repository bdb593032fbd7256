/*
 * Gson-mapped container for a folder list reply, pairing the "total" key with the "folder" array
 * of SyncingFolderListResult entries; marked deprecated.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Deprecated
public class GetSyncingFolderListResponse {
    @SerializedName("total")
    private String total = "";

    /**
     * Stays null, not empty, when the reply has no "folder" key, so callers must check before
     * iterating.
     */
    @SerializedName("folder")
    private ArrayList<SyncingFolderListResult> folderList = null;

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public ArrayList<SyncingFolderListResult> getFolderList() {
        return folderList;
    }

    public void setFolderList(ArrayList<SyncingFolderListResult> folderList) {
        this.folderList = folderList;
    }
}
