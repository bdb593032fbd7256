/*
 * Deprecated Gson-mapped reply carrying identity and version strings under the upper- and
 * mixed-case keys named in its annotations. Only getNasUserUid does more than read its field: it
 * trims the stored value to 32 characters.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class QsyncPrepareResponse {
    @SerializedName("UID")
    private String nasUid = "";

    @SerializedName("Qsync_version")
    private String qsyncVersion = "";

    @SerializedName("versioning_version")
    private String versioningVersion = "";

    @SerializedName("SUID")
    private String nasUserUid = "";

    @SerializedName("MAC0")
    private String mac0 = "";

    @SerializedName("is_booting")
    private String isBooting = "";

    /**
     * Having no annotation, this field maps under Gson's default naming to the key "query". Like
     * the rest, it defaults to "".
     */
    private String query = "";

    public String getNasUid() {
        return nasUid;
    }

    public void setNasUid(String nasUid) {
        this.nasUid = nasUid;
    }

    public String getQsyncVersion() {
        return qsyncVersion;
    }

    public void setQsyncVersion(String qsyncVersion) {
        this.qsyncVersion = qsyncVersion;
    }

    public String getVersioningVersion() {
        return versioningVersion;
    }

    public void setVersioningVersion(String versioningVersion) {
        this.versioningVersion = versioningVersion;
    }

    /**
     * The truncation writes back to the field, so the first call permanently cuts a 40-character
     * value to its first 32 characters, and later calls or serialization see only those. Null, and
     * values of 32 or fewer characters, pass through unchanged.
     */
    public String getNasUserUid() {
        if (nasUserUid != null) {
            if(nasUserUid.length() > 32) {
                nasUserUid = nasUserUid.substring(0, 32);
            }
        }
        return nasUserUid;
    }

    public void setNasUserUid(String nasUserUid) {
        this.nasUserUid = nasUserUid;
    }

    public String getMac0() {
        return mac0;
    }

    public void setMac0(String mac0) {
        this.mac0 = mac0;
    }

    public String getIsBooting() {
        return isBooting;
    }

    public void setIsBooting(String isBooting) {
        this.isBooting = isBooting;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
