/*
 * Holds the parsed member-list reply. Field-only detection makes Jackson match the JSON keys to
 * the private field names exactly, and callers use the getters to read total and each member's
 * name, description, event status and event id.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;

/**
 * Reply of qbox_get_share_member / qbox_team_folder_get_member: {status, total, datas:[{name,
 * description, event_status, event_id}]}, the users of a team folder and their event status.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qbox_team_folder_get_member {
    private int status;
    private int total;
    /**
     * Starts empty, so a reply without a datas key gives an empty list instead of null.
     */
    private ArrayList<Datas> datas = new ArrayList<Datas>();

    public int getTotal() {
        return total;
    }

    public ArrayList<Datas> getDatas() {
        return datas;
    }

    /**
     * Needs its own annotation, as the outer class's field-only detection does not apply to nested
     * classes.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class Datas {
        private String name = "";
        private String description = "";
        /**
         * Stays 0 when the entry has no event_status key, so 0 means no status was sent.
         */
        private int event_status;
        private String event_id = "";

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getEvent_status() {
            return event_status;
        }

        public String getEvent_id() {
            return event_id;
        }
    }
}
