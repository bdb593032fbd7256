/*
 * Holds the outcome of one transfer task: a ReturnCode, an optional exception, file item,
 * free-form extra object, and an integer result code. It also carries three flags: notify-UI and
 * not-changed, both false by default, and isNew, which starts true.
 */
package com.zendavel.qsync.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class TaskResult {
    /**
     * Read and written through getError and setError; it stays UNKNOWN until setError is called.
     */
    private ReturnCode returnCode = ReturnCode.UNKNOWN;
    private Object extraInfo = null;
    private Exception exception = null;
    private QCL_FileItem fileItem = null;

    private boolean isNotifyUI = false;
    private boolean isNotChange = false;
    private boolean isNew = true;

    /**
     * Stays -1 until setResultCode is called.
     */
    private int resultCode = -1;

    public enum ReturnCode {
        SUCCESS,
        UNKNOWN,
        FAILED,
        CANCELED,
        SKIPPED,
        INVALID_PARAMETER,
        AUTHENTICATION_FAILED,
        CONNECT_FAILED,
        EXCEPTION_THROWN,
        INSUFFICIENT_SPACE,
        FAILED_WIFI_ONLY,
        FAILED_PERMISSION_DENIED,
        FAILED_NETWORK_NOT_AVAILABLE,
        SOURCE_FILE_DELETED,
        UPLOAD_PAUSED,
        FAILED_SSLCERTIFICATE,
        SYNC_FAILED_CONFLICT,
        FAILED_NO_SYSTEM_PERMISSION,
    }

    public ReturnCode getError() {
        return returnCode;
    }

    public void setError(ReturnCode error) {
        this.returnCode = error;
    }

    public Object getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Object extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public QCL_FileItem getFileItem() {
        return fileItem;
    }

    public void setFileItem(QCL_FileItem fileItem) {
        this.fileItem = fileItem;
    }

    public boolean isNotifyUI() {
        return isNotifyUI;
    }

    public void setNotifyUI(boolean isNotifyUI) {
        this.isNotifyUI = isNotifyUI;
    }

    public boolean isNotChange() {
        return isNotChange;
    }

    public void setNotChange(boolean isNotChange) {
        this.isNotChange = isNotChange;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
