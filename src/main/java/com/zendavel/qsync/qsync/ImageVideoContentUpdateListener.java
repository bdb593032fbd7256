/*
 * Callback taking the observer, the newest media id and a file path.
 */
package com.zendavel.qsync.qsync;

public interface ImageVideoContentUpdateListener {
    public void notifyImageVideoContentChanged(QsyncMediaTableObserver observer, int latestImageVedeoId, String latestImageVideoFilePath);
}
