/*
 * Holds, in one shared instance, the results of comparing a server's folder list with that
 * server's saved sync folders. checkSyncingFolderInfo reads the saved rows through
 * SyncFolderInfoController. It then builds three per-server results, keyed by the server's unique
 * ID: selected folders, access-denied folders and the combined SyncingFolderInfo list. The three
 * getters return these cached results. For a server not yet checked, they return null.
 */
package com.zendavel.qsync.serverlogin;

import android.content.Context;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncingFolderInfoManager
{
    private Context context;
    private static volatile SyncingFolderInfoManager instance;
    /**
     * Server unique ID mapped to (path → folder path) for the listed folders whose path matches a
     * saved row.
     */
    private HashMap<String, HashMap<String, String>> selectedSyncFolderMap = new HashMap<>();
    /**
     * Server unique ID mapped to (name → name) for saved folders whose name matches no listed
     * item.
     */
    private HashMap<String, HashMap<String, String>> accessDeniedFolderMap = new HashMap<>();
    private HashMap<String, ArrayList<SyncingFolderInfo>> syncingFolderInfoListMap = new HashMap<>();

    private static final String ERROR_NOT_INIT = "SyncingFolderInfoManager must be init before using";
    private static final String ERROR_WRONG_ARGUMENTS = "Wrong arguments were passed to this method";

    protected SyncingFolderInfoManager()
    {
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create a single
     * instance.
     */
    public static SyncingFolderInfoManager getInstance()
    {
        if (instance == null)
        {
            synchronized (SyncingFolderInfoManager.class)
            {
                if (instance == null)
                {
                    instance = new SyncingFolderInfoManager();
                }
            }
        }
        return instance;
    }

    public ArrayList<SyncingFolderInfo> checkSyncingFolderInfo(Context context,
                                                               ArrayList<QCL_FileItem> folderInfoList,
                                                               QCL_Server server)
    {
        if (context == null || folderInfoList == null || server == null)
        {
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
        }
        this.context = context;

        ArrayList<QCL_FileItem> syncingFolder = new ArrayList<>();
        SyncFolderInfoController controller = new SyncFolderInfoController(context);
        boolean needRefreshSelectedFolders = true;

        if (server != null)
        {
            syncingFolder.addAll(controller.getInfoList(server.getUniqueID()));
        }

        HashMap<String, String> selectedSyncFolder = new HashMap<>();

        // When saved rows exist, the cached selected map is replaced only if at least one listed
        // item has the share-folder or Qsync type; otherwise the previous map for this server is
        // kept. When nothing is saved, the flag stays true and the cache becomes an empty map.
        if (syncingFolder.size() > 0)
        {
            needRefreshSelectedFolders = false;
            for (int i = 0; i < folderInfoList.size(); i++)
            {
                QCL_FileItem item = folderInfoList.get(i);
                if (CommonResource.FOLDER_TYPE_SHARE_FOLDER.equals(item.getType())
                        || CommonResource.FOLDER_TYPE_QSYNC.equals(item.getType()))
                {
                    needRefreshSelectedFolders = true;
                }
                String folderName = item.getPath();
                String folderPath = item.getFolderPath();

                for (QCL_FileItem syncFolder : syncingFolder)
                {
                    // Matching is by path. A listed "/Multimedia" matched by a saved "/Multimedia"
                    // records "/Multimedia" mapped to the listed item's folder path.
                    if (syncFolder.getPath().equals(folderName))
                    {
                        selectedSyncFolder.put(folderName, folderPath);
                        break;
                    }
                }
            }
        }

        if(needRefreshSelectedFolders)
        {
            if (selectedSyncFolderMap.containsKey(server.getUniqueID()))
            {
                selectedSyncFolderMap.remove(server.getUniqueID());
            }
            selectedSyncFolderMap.put(server.getUniqueID(), selectedSyncFolder);
        }



        HashMap<String, String> accessDeniedFolder = new HashMap<>();

        if (folderInfoList.size() > 0)
        {
            for (int i = 0; i < syncingFolder.size(); i++)
            {
                String folderName = syncingFolder.get(i).getName();

                // A saved name is added when a listed item before its match differs, and removed
                // once a match is found. In effect, a name stays only if no listed item has it.
                // Example: saved "Docs" with list ["Public","Docs"] is added at j=0 and removed at
                // j=1.
                for (int j = 0; j < folderInfoList.size(); j++)
                {
                    if (folderInfoList.get(j).getName().equals(folderName))
                    {
                        accessDeniedFolder.remove(folderName);
                        break;
                    }
                    else
                    {
                        if (!accessDeniedFolder.containsKey(folderName))
                        {
                            accessDeniedFolder.put(folderName, folderName);
                        }
                    }
                }
            }
        }

        // The access-denied and list caches are replaced on every call, unlike the selected cache.
        if (accessDeniedFolderMap.containsKey(server.getUniqueID()))
        {
            accessDeniedFolderMap.remove(server.getUniqueID());
        }
        accessDeniedFolderMap.put(server.getUniqueID(), accessDeniedFolder);

        ArrayList<SyncingFolderInfo> syncingFolderInfoList = new ArrayList<>();

        for (int i = 0; i < folderInfoList.size(); i++)
        {
            SyncingFolderInfo info = new SyncingFolderInfo();
            info.setFolderInfo(folderInfoList.get(i));
            String segment = folderInfoList.get(i).getName();
            // Selection is keyed by path, so an item is marked selected when its path is stored.
            if (selectedSyncFolder.containsKey(folderInfoList.get(i).getPath()))
            {
                info.setSelected(true);
            }
            // Access denial is matched by name, not by path.
            if (accessDeniedFolder.containsKey(segment))
            {
                info.setAccessDenied(true);
            }
            syncingFolderInfoList.add(info);
        }

        if (syncingFolderInfoListMap.containsKey(server.getUniqueID()))
        {
            syncingFolderInfoListMap.remove(server.getUniqueID());
        }
        syncingFolderInfoListMap.put(server.getUniqueID(), syncingFolderInfoList);

        // The returned list is the same object that is cached, so changes to it show up in later
        // getSyncingFolderInfoList calls.
        return syncingFolderInfoList;
    }

    public ArrayList<SyncingFolderInfo> getSyncingFolderInfoList(QCL_Server server)
    {
        if (server == null)
        {
            // Each getter throws for a null server and returns the cached object itself, not a
            // copy.
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
        }
        return syncingFolderInfoListMap != null ? syncingFolderInfoListMap.get(server.getUniqueID()) : null;
    }

    public HashMap<String, String> getSelectedSyncFolderMap(QCL_Server server)
    {
        if (server == null)
        {
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
        }
        return selectedSyncFolderMap != null ? selectedSyncFolderMap.get(server.getUniqueID()) : null;
    }

    public HashMap<String, String> getAccessDeniedFolderMap(QCL_Server server)
    {
        if (server == null)
        {
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
        }
        return accessDeniedFolderMap != null ? accessDeniedFolderMap.get(server.getUniqueID()) : null;
    }
}
