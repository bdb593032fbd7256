/*
 * Callback that receives the QsyncTransferListItem the user selected.
 */
package com.zendavel.qsync.transferstatus;

import com.zendavel.qsync.common.uicomponent.QsyncTransferListItem;

public interface QsyncSelectedListener {
    void notifyItemSelected(QsyncTransferListItem item);
}
