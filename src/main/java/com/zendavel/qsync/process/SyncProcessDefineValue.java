/*
 * Groups two nested enums of constants, CompareResult and CompareDecision, with no fields or
 * methods of their own.
 */
package com.zendavel.qsync.process;

public class SyncProcessDefineValue {
    public enum CompareResult {
        EQUAL,
        NON_EQUAL,
        NON_EQUAL_NAME,
        CONFLICT
    }
	public enum CompareDecision {
        NOT_THING,
        DOWNLOAD,
        DOWNLOAD_FORCE,
        DELETE_SYNCED_VIEW,
        DELETE_NAS_FILE,
        UPLOAD,
        UPDATE_SYNCED_VIEW,
        DELETE_LOCAL_FILE,
        IDENTICAL,
        CONFLICT,
        OFFLINE_FILE_NON_EXIST,
        NAS_FILE_NON_EXIST,
        RENAME,
        RENAME_LOCAL
	}
}
