/*
 * Pairs one folder item with two flags for display: whether the folder is already selected for
 * syncing and whether access to it is denied. Both flags default to false and the item to null;
 * SyncingFolderInfoManager sets them.
 */
package com.zendavel.qsync.serverlogin;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class SyncingFolderInfo
{
    private QCL_FileItem folderInfo;
    private boolean isSelected;
    private boolean accessDenied;

    {
        folderInfo = null;
        isSelected = false;
        accessDenied = false;
    }

    public QCL_FileItem getFolderInfo()
    {
        return folderInfo;
    }

    public void setFolderInfo(QCL_FileItem folderInfo)
    {
        this.folderInfo = folderInfo;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    public boolean isAccessDenied()
    {
        return accessDenied;
    }

    public void setAccessDenied(boolean accessDenied)
    {
        this.accessDenied = accessDenied;
    }
}
