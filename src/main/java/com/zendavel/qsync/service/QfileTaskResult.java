/*
 * Carries the outcome of one file task. It holds a ReturnCode that stays UNKNOWN until setError is
 * called, an optional exception, an optional extra object, and a public file item field.
 */
package com.zendavel.qsync.service;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class QfileTaskResult {
	public enum ReturnCode {
		SUCCESS,
		UNKNOWN,
		FAILED,
		CANCELED,
		SKIPPED,
		INVALIDPARAM,
		AUTHFAILED,
		CONNECTFAILED,
		EXCEPTIONTHROWN,
		INSUFFICIENTSPACE,
		FAILED_WIFI_ONLY,
		FAILED_PERMISSION_DENIED,
		FAILED_SSLCERTIFICATE,
		FAILED_TWOSTEP_VERIFY,
	}
	private ReturnCode	mReturnCode		= ReturnCode.UNKNOWN;
	private Object mExtraInfo 			= null;
	/**
	 * Stays null unless setException stores one; storing an exception leaves the return code
	 * unchanged.
	 */
	private Exception	mException		= null;
	public QCL_FileItem mFileItem = null;

	public QfileTaskResult() {
	}

	public ReturnCode getError() {
		return mReturnCode;
	}

	public void setError(ReturnCode error) {
		this.mReturnCode = error;
	}

	public Object getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(Object info) {
		this.mExtraInfo = info;
	}

	public Exception getException() {
		return mException;
	}

	public void setException(Exception e) {
		this.mException = e;
	}

}
