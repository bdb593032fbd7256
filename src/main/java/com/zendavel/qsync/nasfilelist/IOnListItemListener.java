/*
 * Listener through which list code asks its view to refresh or reset data, toggle the floating
 * button, update thumbnails, show item progress or remove items.
 */
package com.zendavel.qsync.nasfilelist;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public interface IOnListItemListener {
    void onListRefresh(boolean showEmpty);

    void onRefreshFab(boolean isOpen);

    void onListRefreshListDataSet();

    void onListSubThumbnailChanged(QCL_FileItem fileItem);

    void onItemProgress(QCL_FileItem fileItem, int viewPosition);

    void onItemRemove(QCL_FileItem fileItem);
}
