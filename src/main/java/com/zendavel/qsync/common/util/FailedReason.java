package com.zendavel.qsync.common.util;

/**
 * Why a processing step reported through ItemProcessListenerInterface failed, with the exception
 * that ended it.
 */
public class FailedReason {
    public enum FailedType {
        UNKNOWN,
    }

    private FailedType mFailedType = FailedType.UNKNOWN;
    private Exception mException = null;

    public FailedReason(FailedType failedType, Exception exception) {
        mFailedType = failedType;
        mException = exception;
    }
}
