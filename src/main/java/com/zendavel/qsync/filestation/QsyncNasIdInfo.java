/*
 * Plain holder for six strings named like QsyncPrepareResponse's fields, without its query field
 * or any @SerializedName keys. Every field starts as "" and each accessor reads or writes only its
 * own field.
 */
package com.zendavel.qsync.filestation;

public class QsyncNasIdInfo {
    private String nasUid = "";

    private String qsyncVersion = "";

    private String versioningVersion = "";

    private String nasUserUid = "";

    private String mac0 = "";

    private String isBooting = "";

    public String getNasUid() {
        return this.nasUid;
    }

    public void setNasUid(String nasUid) {
        this.nasUid = nasUid;
    }

    public String getQsyncVersion() {
        return this.qsyncVersion;
    }

    public void setQsyncVersion(String qsyncVersion) {
        this.qsyncVersion = qsyncVersion;
    }

    public String getVersioningVersion() {
        return this.versioningVersion;
    }

    public void setVersioningVersion(String versioningVersion) {
        this.versioningVersion = versioningVersion;
    }

    /**
     * No 32-character cut happens here. A value copied from QsyncPrepareResponse after its getter
     * ran is already shortened, but one set directly is kept at full length.
     */
    public String getNasUserUid() {
        return this.nasUserUid;
    }

    public void setNasUserUid(String nasUserUid) {
        this.nasUserUid = nasUserUid;
    }

    public String getMac0() {
        return this.mac0;
    }

    public void setMac0(String mac0) {
        this.mac0 = mac0;
    }

    public String getIsBooting() {
        return this.isBooting;
    }

    public void setIsBooting(String isBooting) {
        this.isBooting = isBooting;
    }
}
