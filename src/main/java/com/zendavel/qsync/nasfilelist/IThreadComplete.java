/*
 * Single callback that receives a finished task's result object.
 */
package com.zendavel.qsync.nasfilelist;

public interface IThreadComplete {
    void onCompleted(Object o);
}
