/*
 * Callback reporting an action run on a transfer list item at a position.
 */
package com.zendavel.qsync.transferstatus;

public interface TransferItemActionNotifyListener {
    void actionExecuted(int action, int position, TransferListItem item);
}
