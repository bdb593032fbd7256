package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "user" array of a NAS user list.
 */
public class UserListResult {
    @SerializedName("name")
    private String name = "";

    @SerializedName("description")
    private String description = "";

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
