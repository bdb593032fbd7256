/*
 * Deprecated Gson-mapped reply holding five independent strings for a share: its id, an event id
 * and status, a file-existence flag and a qbox type. Each starts as "" and each accessor only
 * reads or writes its own field.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class ShareFolderInfoResponse {
    @SerializedName("share_id")
    private String shareId = "";

    @SerializedName("event_id")
    private String eventId = "";

    /**
     * file_exist is kept as text, so callers test the string rather than a boolean, and a missing
     * key leaves "".
     */
    @SerializedName("file_exist")
    private String fileExist = "";

    @SerializedName("qbox_type")
    private String qboxType = "";

    @SerializedName("event_status")
    private String eventStatus = "";

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getFileExist() {
        return fileExist;
    }

    public void setFileExist(String fileExist) {
        this.fileExist = fileExist;
    }

    public String getQboxType() {
        return qboxType;
    }

    public void setQboxType(String qboxType) {
        this.qboxType = qboxType;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }
}
