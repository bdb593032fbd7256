package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "event" array of the team folder list: an invitation or share event.
 */
public class MyEventResult {
    @SerializedName("event_id")
    private String eventId = "";

    @SerializedName("share_id")
    private String shareId = "";

    @SerializedName("file")
    private String file = "";

    @SerializedName("event_type")
    private String eventType = "";

    @SerializedName("event_status")
    private String eventStatus = "";

    @SerializedName("target_name")
    private String targetName = "";

    public String getEventId() {
        return eventId;
    }

    public String getShareId() {
        return shareId;
    }

    public String getFile() {
        return file;
    }

    public String getEventType() {
        return eventType;
    }
}
