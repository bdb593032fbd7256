/*
 * Callback receiving a selected TransferListItem, the counterpart of QsyncSelectedListener for
 * that item type.
 */
package com.zendavel.qsync.transferstatus;

public interface SelectedListener {
	public void notifyItemSelected(TransferListItem item);
}
