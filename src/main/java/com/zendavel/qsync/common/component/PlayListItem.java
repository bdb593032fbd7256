package com.zendavel.qsync.common.component;

/**
 * One audio playlist of the NAS music station: its id (pl_id) and name.
 */
public class PlayListItem {
    private String mPlaylistID = "";
    private String mPlaylistName = "";

    public PlayListItem(String playlistID, String playlistName) {
        mPlaylistID = playlistID != null ? playlistID : "";
        mPlaylistName = playlistName != null ? playlistName : "";
    }

    public String getPlaylistID() {
        return mPlaylistID;
    }

    public String getPlaylistName() {
        return mPlaylistName;
    }
}
