/*
 * Compile-time feature switches. Interface fields are implicitly public static final, so these
 * boolean constants are inlined into the classes that read them, and a change takes effect only
 * after those classes are recompiled.
 */
package com.zendavel.qsync.common;

public interface IFDEF {
    /*
     * flag of customer
     */
    boolean DEFINE_FINAL_VERSION=true;
    /*
     * flag of function
     */
    boolean ENABLE_RESCAN_FOLDERSYNC=false;
    boolean ENABLE_FOLDER_STATUS_OK_UNTIL_TASK_COMPLETE=false;
    boolean ENABLE_FORCE_REMEMBER_LOGIN_PASSWD=true;
    boolean ENABLE_SET_PARENT_FOLDER_DISABLE_OFFLINE=true;
    boolean ENABLE_SET_PARENT_FOLDER_ENABLE_OFFLINE=true;
    boolean ENABLE_AUTO_PHOTO_UPLOAD=false;
    boolean ENABLE_GET_QSYNC_LOG_WITH_MULTIPLE_SHARE_FOLDER=false;
    boolean ENABLE_AIRPLAY_DLNA =false;
    boolean ENABLE_STREAM_TO =false;
    boolean ENABLE_CHECK_APP_UPDATE =false;
    /*
     * flag of crashlytics
     */
    boolean ENABLE_CRASHLYTICS_REPORT =false;

}
