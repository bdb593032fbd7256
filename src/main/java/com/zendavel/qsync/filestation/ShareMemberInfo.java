package com.zendavel.qsync.filestation;

import com.lanmetro.common.library.util.QCL_EncodeStringHelper;

/**
 * One user change sent by qbox_set_share_member: invite the user to the team folder (SHARE_TO,
 * action 1) or remove the user (KICK_OUT, action 0, which also names the user's event id).
 */
public class ShareMemberInfo {

    public enum EventAction {
        KICK_OUT,
        SHARE_TO,
    }

    private String name = "";
    private EventAction eventAction = EventAction.SHARE_TO;
    private String eventId = "";

    public ShareMemberInfo(String name, EventAction eventAction, String eventId) {
        this.name = name != null ? name : "";
        this.eventAction = eventAction;
        this.eventId = eventId != null ? eventId : "";
    }

    /**
     * The user name as it goes into the POST body.
     */
    public String getEncodedName() {
        return QCL_EncodeStringHelper.urlEncode(name);
    }

    public EventAction getEventAction() {
        return eventAction;
    }

    public String getEventId() {
        return eventId;
    }
}
