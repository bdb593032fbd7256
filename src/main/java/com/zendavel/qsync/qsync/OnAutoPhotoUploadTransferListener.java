/*
 * Callback reporting an upload unit and a float total percentage.
 */
package com.zendavel.qsync.qsync;

public interface OnAutoPhotoUploadTransferListener {
	public void onAutoPhotoUploadTransfer(int uploadUnit, float totalPercentage);
}
