package com.zendavel.qdk.qtshttp.mailstation;

/**
 * A special mail folder (e.g. sent, drafts, trash) of an account and the name it is shown under.
 */
public class MMSSpecialFolderInfo {
    private String mFolderType;
    private String mFolderDisplayName;

    public MMSSpecialFolderInfo(String folderType, String folderDisplayName) {
        mFolderType = folderType;
        mFolderDisplayName = folderDisplayName;
    }

    public String getFolderType() {
        return mFolderType;
    }

    public String getFolderDisplayName() {
        return mFolderDisplayName;
    }
}
