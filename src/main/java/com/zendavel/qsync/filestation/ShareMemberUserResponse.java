/*
 * Gson-mapped reply listing share member users from the "user" array, with the "total" count kept
 * as a String that is never checked against the list size.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShareMemberUserResponse {
    /**
     * Null when the "user" key is absent; an empty array gives an empty list.
     */
    @SerializedName("user")
    private ArrayList<ShareMemberUserResult> shareMemberUserResult = null;

    @SerializedName("total")
    private String total = "";

    public ArrayList<ShareMemberUserResult> getShareMemberUserResult() {
        return shareMemberUserResult;
    }

    public void setShareMemberUserResult(ArrayList<ShareMemberUserResult> shareMemberUserResult) {
        this.shareMemberUserResult = shareMemberUserResult;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
