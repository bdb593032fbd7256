/*
 * A single callback that receives an inserted object of any type.
 */
package com.zendavel.qsync.Interface;

public interface ISetCallback {
    void onInsert(Object insertObject);
}
