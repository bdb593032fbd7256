package com.zendavel.qsync.common.component;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

/**
 * Counts of one transfer list for the transfer status summary: total, completed, incomplete and
 * failed items, and the transfer rate in bytes per second. All values arrive as strings.
 */
public class SummaryInfo {
    private Context mContext = null;
    private String mTotalCount = "0";
    private String mCompletedCount = "0";
    private String mIncompleteCount = "0";
    private String mFailedCount = "0";
    private String mTransferRate = "0";

    public SummaryInfo(Context context) {
        mContext = context;
    }

    /**
     * The transfer engines (TransferProcess, DownloadService, TransferService) build it in the order
     * total, completed, failed, incomplete, rate.
     */
    public SummaryInfo(Context context, String totalCount, String completedCount, String failedCount,
                       String incompleteCount, String transferRate) {
        mContext = context;
        mTotalCount = totalCount;
        mCompletedCount = completedCount;
        mFailedCount = failedCount;
        mIncompleteCount = incompleteCount;
        mTransferRate = transferRate;
    }

    /**
     * The summary page pushes the counts of OnTransferStatusListener in the order total,
     * transferred, incomplete, failed, rate.
     */
    public void setSummaryInfo(Context context, String totalCount, String completedCount, String incompleteCount,
                               String failedCount, String transferRate) {
        mContext = context;
        mTotalCount = totalCount;
        mCompletedCount = completedCount;
        mIncompleteCount = incompleteCount;
        mFailedCount = failedCount;
        mTransferRate = transferRate;
    }

    public String getIncompleteCount() {
        return mIncompleteCount;
    }

    /**
     * The rate as shown to the user, e.g. "1.5 MB/s"; an unreadable rate shows as 0.
     */
    public String getTransferRate() {
        long bytesPerSecond = 0;
        try {
            bytesPerSecond = (long) Float.parseFloat(mTransferRate);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        if (mContext == null) {
            return QCL_FileSizeConvert.convertToStringRepresentation(bytesPerSecond) + "/s";
        }
        return QCL_FileSizeConvert.convertToStringRepresentation(mContext, bytesPerSecond) + "/s";
    }
}
