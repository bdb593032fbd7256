/*
 * Keeps folder sync pairs and triggers Qsync log requests for the pairs whose server-side log id
 * has moved. The constructor loads the pairs from a JSON file into a list and a map keyed by
 * remote path that hold the same objects. getQsyncLogByCgi checks the network, resolves a session
 * from the caller or from stored preferences, and fetches the max log id for three fixed remote
 * paths. It then calls FolderSyncManager.requestGetQsyncLog for each pair whose stored id differs.
 * Ids are updated only in memory there.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FolderSyncPairManager {
    private static FolderSyncPairManager ourInstance = null;
    private Context mContext = null;
    private ArrayList<PairFolderInfo> mPairFolderInfoList = new ArrayList<>();
    /**
     * Both collections share the same PairFolderInfo objects, so updating a pair through the map
     * also changes it in the list. Two pairs with the same remote path both stay in the list, but
     * the map keeps the last one.
     */
    private HashMap<String, PairFolderInfo> mPairFolderAsKeyRemotePath = new HashMap<>();

    private QCL_ThreadPool mThreadPool = null;
    private SharedPreferences mPreferences = null;

    private static String jsonPairFolderStoreFileName = "pairFolder.json";
    private static String jsonPairFolderStorePath = "/storage/emulated/0/Android/data/com.zendavel.Qsync/" + jsonPairFolderStoreFileName;

    public static FolderSyncPairManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FolderSyncPairManager(context);
        }
        return ourInstance;
    }

    private FolderSyncPairManager(Context context) {
        mContext = context;
        // Loading happens before the preferences are obtained, which works because readJson does
        // not use them.
        readJson();
        if (mPreferences == null) {
            mPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Requests the Qsync log for every pair folder whose max Qsync log id has changed on the server.
     */
    @QsyncAnnotation.non_UiThread
    public void getQsyncLogByCgi(QCL_Session session, FolderSyncManager.IFolderSyncListener listener) {
        boolean isNetAvailable = false;
        // Work is skipped when the network is unavailable under the app's settings, or when there
        // are no pairs.
        isNetAvailable = SyncUtils.isNetworkAvailableWithSetting(mContext);
        if (isNetAvailable == false) {
            DebugLog.log("[SYNC] - getQsyncLogByCgi, network is not available");
            return;
        }
        if(mPairFolderInfoList == null || mPairFolderInfoList.size() == 0){
            return;
        }
        QBW_CommandResultController cmdResultCtrl;
        if(session != null){
            String serverUniqueId = session.getServer().getNASUid();
            // A caller-supplied session is used only if its NAS uid equals the stored
            // folder_sync_server_uid; any other server returns early.
            if (!serverUniqueId.equals(mPreferences.getString("folder_sync_server_uid", ""))) {
                DebugLog.log("[SYNC] - Login a server but not set as FOLDER SYNC");
                return;
            }
        }else{
            // Without a session, the server is looked up by the folder_sync_server_uniqueid
            // preference, which is a different key from the uid check above. A session is then
            // acquired through the session manager.
            String serverUniqueId = mPreferences.getString("folder_sync_server_uniqueid", "");

            QBW_ServerController serverController = new QBW_ServerController(mContext);
            QCL_Server server = serverController.getMonitorServer(serverUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            cmdResultCtrl = new QBW_CommandResultController();
            // The session manager is initialized on first use, with AuthController for
            // authentication and redirect support enabled.
            if(!QBW_SessionManager.getSingletonObject().isInited()){
                QBW_SessionManagerConfiguration sessionMgrConfig = new QBW_SessionManagerConfiguration.Builder(mContext)
                        .setAuthenticationAPI(new AuthController(mContext))
                        .seLoginStatusListener(null)
                        .setSupportRedirect(true)
                        .build();
                QBW_SessionManager.getSingletonObject().init(sessionMgrConfig);
            }
            session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, cmdResultCtrl);
        }
        HashMap<String, Long> remotePathMS = getQsyncMaxLogMulti(session);
        for (PairFolderInfo pairFolderInfo: mPairFolderInfoList) {
            Long remoteMaxQsyncLog = remotePathMS.get(pairFolderInfo.remotePath);
            // A missing or non-positive id for a pair's remote path skips that pair. For example,
            // if "/Public/" comes back as 0, a pair on "/Public/" is not requested.
            if(remoteMaxQsyncLog == null || remoteMaxQsyncLog <= 0){
                DebugLog.log("Get max QsyncLog error");
                continue;
            }

            long oldMaxQsyncLog = pairFolderInfo.maxQsyncLog;
            long newMaxQsyncLog = remotePathMS.get(pairFolderInfo.remotePath);
            // For example, stored 120 and server 120 skips the pair; server 125 requests the log
            // with new id 125 and old id 120.
            if(oldMaxQsyncLog == newMaxQsyncLog){
                DebugLog.log("[SYNC] - No new qsyc log was added, path:" + pairFolderInfo.remotePath);
                continue;
            }
            String remotePath = "";
            // The map is keyed by the server username without slashes, so for a user named "admin"
            // the pair with remote path "admin" matches. It is queried as the formatted
            // "/home/.Qsync" folder.
            if (pairFolderInfo.remotePath.equals("admin")) {
                remotePath = SyncUtils.formatDir("/home/.Qsync");
            } else {
                remotePath = pairFolderInfo.remotePath;
            }
            String localPath = pairFolderInfo.localPath;
            // The stored maxQsyncLog of the pair is updated in memory after the request.
            FolderSyncManager.getInstance(mContext).requestGetQsyncLog(session, listener, newMaxQsyncLog, remotePath, localPath, oldMaxQsyncLog);
            pairFolderInfo.maxQsyncLog = newMaxQsyncLog;
        }
    }

    /**
     * Gets the max Qsync log id of each watched folder from the NAS server.
     */
    public HashMap<String, Long> getQsyncMaxLogMulti(QCL_Session session){
        HashMap<String, Long> maxQsyncLog = new HashMap<>();
        QBW_CommandResultController cmdResultCtrl = new QBW_CommandResultController();
        String path = session.getServer().getUsername();
        String path2 = "/MultiMedia/";
        String path3 = "/Public/";
        // The three keys are the username, "/MultiMedia/" and "/Public/", in that order. The
        // results are mapped back by index, so ListController must return one id per path in the
        // same order.
        ArrayList<String> pathList = new ArrayList<>(Arrays.asList(path, path2, path3));
        ArrayList<Long> resultMaxQsyncLog = ListController.getQsyncMaxLogMulti(session, pathList, cmdResultCtrl);
        DebugLog.log("[SYNC] - Qsync max log Id : " + resultMaxQsyncLog);
        int i = 0;
        for (String p : pathList) {
            maxQsyncLog.put(p, resultMaxQsyncLog.get(i));
            i++;
        }
        return maxQsyncLog;
    }

    /**
     * Ignored unless both lists are non-null and the same size. A known remote path gets its new
     * id, and an unknown one adds a pair with an empty local path and sync method "both".
     */
    private void updateMaxQsyncId(String serverUniqueId, ArrayList<String> remotePathList, ArrayList<Long> maxQsyncIdList){
        if(remotePathList == null || maxQsyncIdList == null || remotePathList.size() != maxQsyncIdList.size()){
            return;
        }
        int i=0;
        for(String rPath: remotePathList){
            if(mPairFolderAsKeyRemotePath.containsKey(rPath)){
                mPairFolderAsKeyRemotePath.get(rPath).maxQsyncLog = maxQsyncIdList.get(i);
            }else{
                PairFolderInfo tempPFInfo = new PairFolderInfo(serverUniqueId, "", rPath, "both", maxQsyncIdList.get(i));
                mPairFolderInfoList.add(tempPFInfo);
                mPairFolderAsKeyRemotePath.put(rPath, tempPFInfo);
            }
            i++;
        }
    }

    /**
     * Writes the whole list as pretty-printed JSON to the fixed path, replacing the file; IO
     * errors are only printed.
     */
    private void writeJson(ArrayList<PairFolderInfo> pairFolderInfoList){
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
        File jsonPairFolderStore = new File(jsonPairFolderStorePath);
        try {
            writer.writeValue(jsonPairFolderStore, pairFolderInfoList);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void readJson(){
        ObjectMapper mapper = new ObjectMapper();
        // Parsing is lenient: unknown properties are ignored and names match case-insensitively. A
        // missing file or failed read leaves the list empty.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        File jsonPairFolderStore = new File(jsonPairFolderStorePath);
        if(jsonPairFolderStore.exists()){
            try {
                PairFolderInfo[] pairFolderInfos = mapper.readValue(jsonPairFolderStore, PairFolderInfo[].class);
                mPairFolderInfoList = new ArrayList<>(Arrays.asList(pairFolderInfos));
                mPairFolderAsKeyRemotePath.clear();
                for (PairFolderInfo pairFolderInfo: mPairFolderInfoList) {
                    mPairFolderAsKeyRemotePath.put(pairFolderInfo.remotePath, pairFolderInfo);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Jackson reads and writes the public fields directly and ignores getters and setters; the
     * no-argument constructor is used when deserializing.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class PairFolderInfo {
        public String serverUniqueId;
        public String localPath;
        public String remotePath;
        public String syncMethod;
        public long maxQsyncLog;

        public PairFolderInfo(){}
        public PairFolderInfo(String serverUniqueId, String localPath, String remotePath, String syncMethod, long maxQsyncLog){
            this.serverUniqueId = serverUniqueId;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.syncMethod = syncMethod;
            this.maxQsyncLog = maxQsyncLog;
        }
    }


}
