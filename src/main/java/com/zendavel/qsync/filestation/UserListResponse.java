/*
 * Gson-mapped user list reply with the same shape as ShareMemberUserResponse, reading the "user"
 * array into UserListResult entries and "total" as a String.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserListResponse {
    /**
     * Defaults to null, so a reply without "user" needs a null check.
     */
    @SerializedName("user")
    private ArrayList<UserListResult> userListResult = null;

    @SerializedName("total")
    private String total = "";

    public ArrayList<UserListResult> getUserListResult() {
        return userListResult;
    }

    public void setUserListResult(ArrayList<UserListResult> userListResult) {
        this.userListResult = userListResult;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
