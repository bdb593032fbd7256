/*
 * Carries the outcome of syncing one file item: the compare decision, an optional extra object,
 * any exception and an integer error code.
 */
package com.zendavel.qsync.process;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class SyncProcessResult {
    /**
     * NOT_THING stays when no decision is made, for example when the task stops early because
     * inputs are missing.
     */
    private SyncProcessDefineValue.CompareDecision decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
    /**
     * SyncProcessTask fills this with the counterpart file item only when the decision is
     * CONFLICT.
     */
    private Object extraInfo = null;
    private Exception exception = null;
    private QCL_FileItem fileItem = null;
    /**
     * Remains 80 unless the producer overwrites it.
     */
    private int errorCode = 80;

    public SyncProcessDefineValue.CompareDecision getDecision() {
        return decision;
    }

    public void setDecision(SyncProcessDefineValue.CompareDecision decision) {
        this.decision = decision;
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

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
