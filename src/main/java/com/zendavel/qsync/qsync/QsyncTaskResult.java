/*
 * Mutable holder for a task's outcome. The return code reads UNKNOWN until set; the extra object
 * and exception stay null unless set.
 */
package com.zendavel.qsync.qsync;

public class QsyncTaskResult {
    public enum ReturnCode{
        SUCCESS,
        UNKNOWN,
        FAILED,
        CANCELED,
        SKIPPED,
        INVALID_PARAMETER,
        AUTHENTICATION_FAILED,
        CONNECT_FAILED,
        SOURCE_FILE_DELETED,
        FAILED_WIFI_ONLY,
        FAILED_PERMISSION_DENIED,
        EXCEPTION_THROWN,
        UPLOAD_PAUSED,
        FAILED_SSLCERTIFICATE,
        FAILED_TWOSTEP_VERIFY,
    }
    private ReturnCode mReturnCode = ReturnCode.UNKNOWN;
    /**
     * Untyped, so readers must cast it to whatever type the producer stored.
     */
    private Object mExtraInfo = null;
    private Exception mException = null;
    public QsyncTaskResult(){

    }

    public ReturnCode getResult(){
        return mReturnCode;
    }
    public void setResult(ReturnCode returnCode){
        this.mReturnCode = returnCode;
    }
    public Object getExtraInfo(){
        return mExtraInfo;
    }
    public void setExtraInfo(Object obj){
        this.mExtraInfo = obj;
    }
    public Exception getException(){
        return mException;
    }
    public void setException(Exception e){
        this.mException = e;
    }
}
