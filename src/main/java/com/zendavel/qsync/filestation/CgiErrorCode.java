/*
 * Integer result codes from the server's CGI calls, grouped as login, storage station and qbox
 * command results, with no logic. Values repeat across groups: 1 is both S_LOGIN_SUCCESS and
 * S_WFM2_SUCCESS, and 0 is both a login failure and S_COMMAND_SUCCESS. Likewise -2, -4 and -10
 * each appear in both the login and qbox groups. A code therefore only has meaning when checked
 * against the group for the request that returned it.
 */
package com.zendavel.qsync.filestation;

public class CgiErrorCode {

    // Login Success
    public static final int S_LOGIN_SUCCESS = 1;

    // Login Failure
    public static final int E_LOGIN_INVALID_USER_NAME_OR_PWD = 0;
    public static final int E_LOGIN_NOT_QSYNC_USER = -2;
    public static final int E_LOGIN_USER_NO_EXIST = -4;
    /**
     * The only positive login failure code; every other login failure is zero or negative.
     */
    public static final int E_LOGIN_STATION_DISABLE = 8;
    public static final int E_LOGIN_QSYNC_NOT_ENABLE = -1;

    public static final int E_LOGIN_QSYNC_DEVICE_BLOCKED = -16;
    public static final int E_LOGIN_QSYNC_DEVICE_WIPED = -19;
    public static final int E_LOGIN_QSYNC_INIT_FAILURE = -10;
    public static final int E_LOGIN_HOME_FOLDER_DISABLED = -15;
    public static final int E_LOGIN_VOLUME_READ_DELETABLE = -46;
    public static final int E_LOGIN_CONNECT_TO_SERVER_FAILED_404 = -5000;
    public static final int E_LOGIN_FORCE_HTTPS_REDIRECT = -101;

    // storage station
    public static final int S_WFM2_SUCCESS = 1;

    /**
     * For these commands 0 is success and the errors are positive, the opposite sign from the
     * negative qbox error codes below.
     */
    public static final int S_COMMAND_SUCCESS = 0; // Success for CGI command
    public static final int E_COMMAND_FILE_EXISTENCE = 2;
    public static final int E_COMMAND_PERMISSION_DENY = 4; // Permission denied.
    public static final int E_COMMAND_WFM2_FILE_NO_EXIST = 5;
    public static final int E_COMMAND_WFM2_OPEN_FILE_FAIL = 7;
    public static final int E_COMMAND_WFM2_ILLEGAL_NAME = 12;


    public static final int E_COMMAND_QBOX_PERMISSION_DENY = -2; // Permission denied.
    public static final int E_COMMAND_QBOX_NO_SUCH_FILE = -3; // No such file.
    public static final int E_COMMAND_QBOX_NO_SUCH_USER = -4; // No such user.
    public static final int E_COMMAND_QBOX_DUPLICATE_EVENT = -6; // Duplicate event.
    public static final int E_COMMAND_QBOX_BAD_EVENT_ID = -8; // Bad event ID.
    public static final int E_COMMAND_QBOX_FILE_OPERATION_FAIL = -10; // File Operation Fail.
    public static final int E_COMMAND_QBOX_ARRAY_OVERFLOW = -18;
    /**
     * Listed before -20, so the qbox codes here are not in sorted order.
     */
    public static final int E_COMMAND_QBOX_SQL_EXEC = -21; // SQL execute failed.
    public static final int E_COMMAND_QBOX_DB_OPEN = -20; // Database open failed.

    public static final int E_COMMAND_QBOX_PROFILE_FILE_TYPE = -41;
    public static final int E_COMMAND_QBOX_PROFILE_FILE_SIZE = -42;
    public static final int E_COMMAND_QBOX_PROFILE_FILE_TIME = -43;
}
