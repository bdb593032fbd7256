/*
 * Callback reporting that an action code ran on a list item at a given position.
 */
package com.zendavel.qsync.transferstatus;

import com.zendavel.qsync.common.uicomponent.QsyncTransferListItem;

public interface QsyncTransferItemActionNotifyListener {

    public void actionExecuted(int action, int position, QsyncTransferListItem item);
}
