package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the Qsync prepare CGI, read before login: the user id on the NAS (UID), the NAS id
 * (SUID), its MAC address (MAC0), cloud id (CUID), the Qsync versions and whether the NAS is still
 * booting.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qsyncPrepare {
    @JsonProperty("UID")
    private String uid = "";
    @JsonProperty("SUID")
    private String suid = "";
    @JsonProperty("MAC0")
    private String mac0 = "";
    @JsonProperty("CUID")
    private String cuid = "";
    @JsonProperty("Qsync_version")
    private String qsyncVersion = "";
    @JsonProperty("Qsync_qpkg_version")
    private String qsyncQpkgVersion = "";
    @JsonProperty("is_booting")
    private int isBooting;

    public String getUID() {
        return uid;
    }

    public String getSUID() {
        return suid;
    }

    public String getMAC0() {
        return mac0;
    }

    public void setMAC0(String mac0) {
        this.mac0 = mac0;
    }

    public String getCUID() {
        return cuid;
    }

    public String getQsync_version() {
        return qsyncVersion;
    }

    public String getQsync_qpkg_version() {
        return qsyncQpkgVersion;
    }

    public int getIs_booting() {
        return isBooting;
    }

    public void setIs_booting(int isBooting) {
        this.isBooting = isBooting;
    }
}
