/*
 * Callbacks a controller uses to report queue changes, status codes, progress bar visibility,
 * titles and list updates; PhotoStreamingController calls notifyChange and onPlayerStatusChanged.
 */
package com.zendavel.qsync.mediaplayer.component;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.util.ArrayList;

public interface MediaPlayerStatusListener {
    void notifyChange(int what);
    void onPlayerStatusChanged(int status);
    void onProgressBarShow(boolean isShow);
    void updateButtonStatus();
    void updatePlayListStatus();
    void updateMediaTitle(String filename);
    void updateMiniPlayerStatus(int status);

    void updatePlayListAndIndex(ArrayList<QCL_FileItem> now_playinglist, int index);
}
