package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * What a background task does (action, e.g. 2 upload, 4 download) and where it stands (status,
 * e.g. 1 done, 2 waiting, 3 transferring); QBU_BGTaskStringHelper turns the pair into text and
 * color.
 */
public class QBU_BGTaskStatus {
    public int action;
    public int status;

    public QBU_BGTaskStatus(int action, int status) {
        this.action = action;
        this.status = status;
    }
}
