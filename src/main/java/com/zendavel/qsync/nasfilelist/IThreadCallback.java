/*
 * Callbacks for a worker's start, completion with a result object plus board and thread ids, and
 * cancellation.
 */
package com.zendavel.qsync.nasfilelist;

public interface IThreadCallback {
    void onThreadStart();
    void onThreadCompletedUI();
    void onThreadCompleted(Object o, int boardId, int threadId);
    void onCancelled();
}
