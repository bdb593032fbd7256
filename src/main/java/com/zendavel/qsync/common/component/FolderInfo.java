package com.zendavel.qsync.common.component;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

/**
 * One level of the folder path the user has browsed into. The real names joined give the NAS
 * path, the display names the path shown to the user (e.g. "/home/.Qsync" is shown as "/Qsync").
 * Each name starts with "/".
 */
public class FolderInfo {
    private String mRealName = "";
    private String mDisplayName = "";
    private String mFolderType = QCL_FileItem.FOLDER_TYPE;

    /**
     * A plain folder, shown under its own name.
     */
    public FolderInfo(String realName) {
        this(realName, realName, QCL_FileItem.FOLDER_TYPE);
    }

    public FolderInfo(String realName, String displayName, String folderType) {
        mRealName = realName != null ? realName : "";
        mDisplayName = displayName != null ? displayName : mRealName;
        mFolderType = folderType != null ? folderType : QCL_FileItem.FOLDER_TYPE;
    }

    public String getRealName() {
        return mRealName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFolderType() {
        return mFolderType;
    }
}
