/*
 * Gson model of an ad-info reply; each field is filled from the JSON key named in its
 * SerializedName, and the getters and setters only read and write those fields. Strings default to
 * "" and the datas list to null, so a key missing from the reply leaves that default in place.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AdInfoResponse {
    @SerializedName("status")
    private String status = "";

    @SerializedName("ADSupport")
    private String adSupport = "";

    @SerializedName("TrustedDomainEnable")
    private String trustedDomainEnable = "";

    /**
     * Held as the JSON string, not a number, so any numeric use needs parsing first.
     */
    @SerializedName("count")
    private String count = "";

    /**
     * Null rather than empty when the reply has no "datas" key, so callers of getAdInfoDatasResult
     * must handle null.
     */
    @SerializedName("datas")
    private ArrayList<AdInfoDatasResult> adInfoDatasResult = null;

    public AdInfoResponse() {

    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAdSupport() {
        return this.adSupport;
    }

    public void setAdSupport(String adSupport) {
        this.adSupport = adSupport;
    }

    public String getTrustedDomainEnable() {
        return this.trustedDomainEnable;
    }

    public void setTrustedDomainEnable(String trustedDomainEnable) {
        this.trustedDomainEnable = trustedDomainEnable;
    }

    public String getCount() {
        return this.count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public ArrayList<AdInfoDatasResult> getAdInfoDatasResult() {
        return this.adInfoDatasResult;
    }

    public void setAdInfoDatasResult(ArrayList<AdInfoDatasResult> adInfoDatasResult) {
        this.adInfoDatasResult = adInfoDatasResult;
    }

}
