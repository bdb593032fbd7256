package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "datas" array of the AD info reply: a trusted domain.
 */
public class AdInfoDatasResult {
    @SerializedName("netbios")
    private String netbios = "";

    @SerializedName("domain")
    private String domain = "";

    public String getNetbios() {
        return netbios;
    }

    public String getDomain() {
        return domain;
    }
}
