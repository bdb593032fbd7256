/*
 * Callback interface receiving upload percent, total, index and webdavError values.
 */
package com.zendavel.qsync.service;

public interface OnUploadListener {
    public void onUpload(int percent, int total, int index, int webdavError);
}
