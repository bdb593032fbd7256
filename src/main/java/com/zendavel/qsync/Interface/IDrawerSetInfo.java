/*
 * Declares what the owner of the slide-out drawers must provide. It takes the sync folder list
 * with a refresh flag, controls menu items and drawer state, shows account and server name, and
 * receives file item clicks with their server, session and data mode. Server get and set come from
 * IServer.
 */
package com.zendavel.qsync.Interface;

import android.graphics.drawable.Drawable;
import android.view.Menu;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public interface IDrawerSetInfo extends IServer {
    void setDrawerSyncFolder(ArrayList<QCL_FileItem> toGOBoxSyncFolderList, boolean needRefresh);

    void selectMenuItem(String menuName);

    void closeDrawers();

    boolean isDrawersOpen();

    void hideAllMenuItems(Menu items);

    void setDisplayFixSlideMenuOnLandscapeMode(boolean enableFixMode);

    void setServerAccount(QCL_Session qcl_session);

    void setServerName(String serverName);

    void notifyFileInfoClick(String intentFilter, boolean isFolder, int position, QCL_FileItem fileItem, Drawable
            fileIcon, QCL_Server server, QCL_Session session, int dataMode);

    void setOfflineBrowsingSlideMenu();

}
