package com.zendavel.qdk.qtshttp;

/**
 * Told how many bytes of a transfer are done so far.
 */
public interface IQtsHttpTransferedProgressListener {
    void onProgress(long transferedSize);
}
