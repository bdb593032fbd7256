package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Reply of qbox_get_share_info / qbox_team_folder_get_info for a folder: its team folder id
 * (share_id, "" when the folder is not shared) and qbox_type (4 for a team folder).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qbox_team_folder_get_info {
    private int status;
    private String share_id = "";
    private int qbox_type;

    public String getShare_id() {
        return share_id;
    }

    public int getQbox_type() {
        return qbox_type;
    }
}
