/*
 * One member of a team folder as the member list sends it: the user's name, description, event
 * status and event id. Gson fills the fields by their serialized names, and a missing key leaves
 * "".
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "user" array of a team folder member list.
 */
public class ShareMemberUserResult {
    @SerializedName("name")
    private String name = "";

    @SerializedName("description")
    private String description = "";

    @SerializedName("event_status")
    private String eventStatus = "";

    /**
     * The kind of event id that a KICK_OUT ShareMemberInfo names when removing this user.
     */
    @SerializedName("event_id")
    private String eventId = "";

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEventId() {
        return eventId;
    }
}
