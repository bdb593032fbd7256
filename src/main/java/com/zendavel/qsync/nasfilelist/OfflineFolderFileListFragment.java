package com.zendavel.qsync.nasfilelist;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Browses the local offline copies (the "offline browsing" drawer page): as the download folder
 * page, rooted at the offline folder of the host's server, or at the offline folder itself when
 * the host has no server.
 */
public class OfflineFolderFileListFragment extends DownloadFolderFileListFragment {

    @Override
    protected String getRootFolder() {
        QCL_Server server = getActivity() instanceof IServer ? ((IServer) getActivity()).getServer() : null;
        String folder = server != null ? CommonResource.getOfflineFileDestFolder(getActivity(), server) : "";
        if (folder == null || folder.length() == 0) {
            folder = SystemConfig.getOfflineFileDestPath(getActivity());
        }
        return SyncUtils.formatDir(folder);
    }
}
