package com.zendavel.qsync.transferstatus;

/**
 * Codes shared by the transfer engine, the sync manager and the transfer screens.
 */
public class TransferStatusDefineValue {

    /**
     * Transfer list a task belongs to. The ordinal is stored in the transfer database and passed in
     * handler messages (PhotoGalleryActivity reads it back with values()[arg1]), so the order is fixed.
     */
    public enum TypeCode {
        TYPE_UPLOAD,
        TYPE_DOWNLOAD,
        TYPE_SYNC_UPLOAD,
        TYPE_SYNC_DOWNLOAD,
        TYPE_AUTO_UPLOAD,
        TYPE_UNKNOW,
    }

    /**
     * What a task does. The ordinal is the action code of the Qsync log: FileUpdateCenterFragment
     * maps 0 to "All", 1 download, 2 upload, 3/4 rename, 5/6 delete, 7/8 move, 9/12 create folder.
     * The name is what task rows keep in task_todo (read back with valueOf).
     */
    public enum ActionTodo {
        NONE,
        DOWNLOAD,
        UPLOAD,
        RENAME,
        RENAME_AT_LOCAL,
        DELETE,
        DELETE_AT_LOCAL,
        MOVE,
        MOVE_AT_LOCAL,
        MKDIR,
        UPLOAD_CONFIG,
        COPY_AT_LOCAL,
        MKDIR_AT_LOCAL,
    }

    /**
     * Result of one upload or download pass in TransferExTask.
     */
    public enum ProcessCode {
        SUCCESS,
        FAILED,
        FAILED_NO_SYSTEM_PERMISSION,
        CONFLICT,
        UPLOAD_STATUS_PERMISSION_DENY,
        UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR,
    }
}
