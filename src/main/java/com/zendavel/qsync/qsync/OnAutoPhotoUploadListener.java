/*
 * Callback reporting auto photo upload status, progress and a total count.
 */
package com.zendavel.qsync.qsync;

public interface OnAutoPhotoUploadListener {
	public void onAutoPhotoUpload(int autopPhotoUploadStatus, int photoUploadProgress, int newtotal);
}
