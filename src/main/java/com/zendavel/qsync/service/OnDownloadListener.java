/*
 * Callback interface receiving download percent, total, index and webdavError values.
 */
package com.zendavel.qsync.service;

public interface OnDownloadListener {
    public void onDoanload(int percent, int total, int index, int webdavError);
}
