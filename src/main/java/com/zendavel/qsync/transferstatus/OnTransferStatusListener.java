/*
 * Callback contract for transfer progress, keyed by TypeCode. It reports aggregate counts and
 * overall progress, per-item progress with sizes (returning a boolean), item insertion, item
 * status changes and item start.
 */
package com.zendavel.qsync.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public interface OnTransferStatusListener {
    void onTransferStatus(TransferStatusDefineValue.TypeCode typeCode, int totalCount, int doneCount, int failCount, int processingCount, float progress);

    boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem fileItem, String message, int status, float progress, long transferredSize, long totalSize);

    void onItemInserted(TransferStatusDefineValue.TypeCode typeCode);

    void onItemStatusChanged(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem fileItem, int status);

    void onItemStart(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem fileItem);
}
