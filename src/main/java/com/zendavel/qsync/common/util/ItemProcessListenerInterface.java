/*
 * Callbacks that report the start, completion, failure or cancellation of an item operation.
 */
package com.zendavel.qsync.common.util;

public interface ItemProcessListenerInterface {
    void onProcessingStarted();
    void onProcessingComplete();
    void onProcessingFailed(FailedReason failedReason);
    void onProcessingCancelled();
}
