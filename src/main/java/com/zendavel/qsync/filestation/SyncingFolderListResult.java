/*
 * A folder being synced: its name, path and privilege, filled by Gson from the reply keys. Each
 * key missing from the reply leaves "".
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "folder" array of qbox_get_syncing_folder_list.
 */
public class SyncingFolderListResult {
    @SerializedName("name")
    private String name = "";

    @SerializedName("path")
    private String path = "";

    /**
     * Kept as the raw string the CGI sends.
     */
    @SerializedName("privilege")
    private String privilege = "";

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getPrivilege() {
        return privilege;
    }
}
