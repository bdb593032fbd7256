/*
 * Gson-mapped reply for a folder listing, holding summary strings such as "total", "real_total"
 * and the ACL-related flags, plus the "datas" array deserialized into MediaFileInfoResult entries,
 * one per item. All scalar values stay Strings that default to "", while the list defaults to
 * null.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediaFileMoreInfoResponse {
    @SerializedName("medialib")
    private String mediaLib = "";

    /**
     * total and real_total come from distinct keys and are stored as given; this class never
     * compares them or checks either against the size of the datas list.
     */
    @SerializedName("total")
    private String total = "";

    @SerializedName("real_total")
    private String realTotal = "";

    @SerializedName("acl")
    private String acl = "";

    @SerializedName("is_acl_enable")
    private String isAclEnable = "";

    @SerializedName("is_winacl_support")
    private String isWinaclSupport = "";

    @SerializedName("rtt_support")
    private String rttSupport = "";

    /**
     * Remains null when the reply lacks "datas", so callers should null-check before iterating; a
     * present but empty array yields an empty list instead.
     */
    @SerializedName("datas")
    private ArrayList<MediaFileInfoResult> mediaFileInfoResult = null;

    public String getMediaLib() {
        return this.mediaLib;
    }

    public void setMediaLib(String mediaLib) {
        this.mediaLib = mediaLib;
    }

    public String getTotal() {
        return this.total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getRealTotal() {
        return this.realTotal;
    }

    public void setRealTotal(String realTotal) {
        this.realTotal = realTotal;
    }

    public String getAcl() {
        return this.acl;
    }

    public void setAcl(String acl) {
        this.acl = acl;
    }

    public String getIsAclEnable() {
        return this.isAclEnable;
    }

    public void setIsAclEnable(String isAclEnable) {
        this.isAclEnable = isAclEnable;
    }

    public String getIsWinaclSupport() {
        return this.isWinaclSupport;
    }

    public void setIsWinaclSupport(String isWinaclSupport) {
        this.isWinaclSupport = isWinaclSupport;
    }

    public String getRttSupport() {
        return this.rttSupport;
    }

    public void setRttSupport(String rttSupport) {
        this.rttSupport = rttSupport;
    }

    public ArrayList<MediaFileInfoResult> getMediaFileInfoResult() {
        return this.mediaFileInfoResult;
    }

    public void setMediaFileInfoResult(ArrayList<MediaFileInfoResult> mediaFileInfoResult) {
        this.mediaFileInfoResult = mediaFileInfoResult;
    }
}
