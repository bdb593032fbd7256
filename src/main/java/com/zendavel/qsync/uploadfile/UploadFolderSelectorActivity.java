/*
 * Lets the user browse folders on the server held in SelServer and choose one, then acts on the
 * choice according to the "function" mode passed in the launching intent. Each navigation change
 * edits mLinkedCurrentFolderPath and posts to handlerInit, which rebuilds the layout, fetches the
 * folder listing on a worker thread and hands it to handler. handler adds extra rows, filters the
 * list and binds it to the ListView. The confirm button either starts copy or move requests
 * through ListController, stores the path in preferences or server settings, uploads shared
 * content, or returns the path as the activity result. Copy and move requests are registered with
 * BackgroundTaskManager, and the two status listeners write folder-sync log records once the
 * server reports completion.
 */
package com.zendavel.qsync.uploadfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.CommonActivity;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundCopyTask;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundMoveTask;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qsync.serverlogin.SyncingFolderInfoManager;
import com.zendavel.qsync.teamfolder.TeamFolderDefineValue;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.zendavel.qsync.uploadfile.component.FolderListSimpleAdapter;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class UploadFolderSelectorActivity extends CommonActivity{
    /**
     * Tags put on the add-folder ImageView by initViewComponents and getFileList;
     * enterAddFolderEvent parses the tag back to an int to choose between refusing (root) and
     * showing the create-folder dialog.
     */
    private final static int ROOT_TAG  = 0;
    private final static int CHILD_TAG = 1;
    /**
     * Mode values compared against the "function" intent extra, which onCreate stores in method;
     * confirmButtonEvent and the back handlers switch on it, so every caller must send one of
     * these numbers.
     */
    public final static int MODE_COPY_FILE = 1;
    public final static int MODE_MOVE_FILE = 2;
    public final static int MODE_PICK_FOLDER = 3;
    public final static int MODE_MULTICOPY_FILE = 4;
    public final static int MODE_MULTIMOVE_FILE = 5;
    public final static int MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER = 6;
    public final static int MODE_PICK_FOLDER_TO_SAVE_DATA = 7;
    public final static int MODE_PICK_FOLDER_TO_EXTRACT = 8;
    public final static int MODE_PICK_FOLDER_TO_SAVE_DATAS = 9;
    public final static int MODE_SELECT_ADVANCED_SEARCH_PATH = 10;
    /**
     * Extra keys of the result intent set for MODE_PICK_FOLDER_TO_EXTRACT and
     * MODE_SELECT_ADVANCED_SEARCH_PATH: the first carries the real server path, the second the
     * path as shown in the title.
     */
    public static final String KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH = "path_selector_result_dest_path" ;
    public static final String KEY_BUNDLE_PATH_SELECT_RESULT_DISPLAY_PATH = "path_select_result_dispalay_dest_path" ;
    /**
     * Static, so it is shared by every instance of this activity. Set just before a listing fetch
     * and cleared when handler finishes or the fetch throws; the handlerInit worker returns early
     * when it is still true and a dialog is showing, so two fetches do not overlap.
     */
    public static boolean reading = false;
    LayoutInflater mInflater;
    /**
     * Entries of the folder being shown. The worker in handlerInit fills it through getFileList,
     * handler prepends the ".." and team-folder rows and drops filtered rows, and
     * BackgroundOperationTask.onPostExecute replaces it with its own result.
     */
    private ArrayList<QCL_FileItem> fileList = null;
    private int method;
    private QCL_Session session = null;
    private ListView mListView = null;
    private TextView currentPathTitle = null;
    /**
     * Row map rebuilt for each entry in setFileList; the field only ever holds the last row's map.
     */
    private HashMap<String, Object> folderMap = null;
    private Button confirmButton = null;
    /**
     * Destination path used by the copy and move tasks. initViewComponents resets it to
     * currentPath on every rebuild, so a value set through setUploadFolderPath lasts only until
     * the next rebuild; "/" means nothing below the share root is selected.
     */
    private String mUploadFolderPath = "";
    /**
     * Navigation stack. Joining every entry's real name gives currentPath and joining the display
     * names gives the title, for example entries "/share" and "/docs" give "/share/docs". An empty
     * stack means the share root, shown as "/".
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private String currentPath = "";
    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;
    private TextView numberofFiles = null;
    private ArrayList<HashMap<String, Object>> folderTitleList;
    private PorterDuffColorFilter defaultfColorFilter;
    private StateListDrawable drwBackgroundSend = null;
    private boolean refreshFlag = false;
    /**
     * Either "/home/.Qsync" or empty, reset by each listing fetch. When empty, the header row is
     * not added, the display path is not shortened, and no list entry is renamed to "Qsync".
     */
    private String mQsyncFolderPath = "";
    private QBW_CommandResultController mCommandResultController = null;
    private FolderListSimpleAdapter mFolderListAdapter = null;
    /**
     * Value of the "openin" extra. When true, the auto-upload mode stores an open-in upload path
     * instead of enabling photo auto-upload, and the confirm button is hidden at the root.
     */
    private boolean isOpeninServer = false;
    private Activity mActivity = this;
    /**
     * Header row added to the list at the root; handler removes it again when a selected sync
     * folder map exists but has no "/home/.Qsync" key.
     */
    private View mQsyncHeaderView =  null;

    /**
     * Lets the save-to-server worker threads show (message 1) and dismiss (message 2) the progress
     * dialog without touching views off the main thread; message 2 is ignored once the activity is
     * finishing.
     */
    private Handler progressDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The handler is created while the activity is constructed, so it is bound to that
			// thread's looper; any dispatch on a different looper returns without touching the
			// dialog.
			if(Looper.myLooper() != Looper.getMainLooper() )return ; //Prevent from other thread to operate UI.
			switch (msg.what){
			case 1:
				showProgressDialog(true, false, false, null);
				break;
			case 2:
				if(!isFinishing())
					showProgressDialog(false, false, true, null);
				break;
			}
		}
    };
    
    /**
     * Reads the mode and open-in flag from the launching intent, opens the "qsync_preferences"
     * store, builds the first layout and starts the first listing through handlerInit. getExtras()
     * must not be null here, and a missing "function" extra gives 0, which matches no mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommandResultController = new QBW_CommandResultController(); 
        mInflater = LayoutInflater.from(UploadFolderSelectorActivity.this);
        method = getIntent().getExtras().getInt("function");
        isOpeninServer = getIntent().getExtras().getBoolean("openin");
        settings = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        editor = settings.edit();
        // Builds the layout once so the views exist before handlerInit, which rebuilds it again
        // before fetching.
        initViewComponents();
        handlerInit.sendEmptyMessage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Opens the transfer status screen with centre type 1 for the current server; the
     * save-to-server threads call it after queuing their uploads and before the activity is
     * finished.
     */
    private void LaunchTransferStatusCenter() {
        Intent intent = new Intent();
        intent.setClass(mActivity, TransferStatusCenterActivity.class);
        intent.putExtra("intent_center_type", 1);
        intent.putExtra("server", SelServer);
        startActivity(intent);
    }

    /**
     * Entry point for every (re)listing: trims the stack, rebuilds the views for the new path,
     * shows the progress dialog, then fetches the listing on a new thread and posts message 0 to
     * handler on the main thread when done.
     */
    public Handler handlerInit = new Handler(){
        public void handleMessage(Message msg) {
            // When the last stack entry's real name ends with "..", up to two entries are removed:
            // that entry and the folder before it. For example, a stack of "/A", "/B", ".."
            // becomes "/A", which moves the view one level up.
            if(mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size()>0){
            	if(mLinkedCurrentFolderPath.get(mLinkedCurrentFolderPath.size()-1).getRealName().endsWith("..")){
            		for (int i=0;i<2;i++){
	            		if (mLinkedCurrentFolderPath.size()>0){
	                		mLinkedCurrentFolderPath.removeLast();
	                	}
            		}
            	}
            }
            initViewComponents();
            DebugLog.log("ProgressDialog.show()");
            showProgressDialog(true, false, true, null);

            // The session lookup and listing calls go to the network, so they run on a plain
            // thread; only handler touches the views afterwards.
            new Thread(new Runnable(){
                        public void run() {
                            try {
                            	// Without a selected server the thread returns without posting to
                            	// handler, so nothing is listed.
                            	if ( SelServer == null)
                            		return ;
                            	if ( isDialogShow() == true ) 
                            	{
                            		if ( reading == true )
                            			return ;
                            	}
                            	// acquireSession may block on the network. mQsyncFolderPath is
                            	// cleared before each fetch and set again below only when the
                            	// session qualifies.
                            	session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                            	mQsyncFolderPath = "";
                            	if(session!=null){
                            		// "/home/.Qsync" is enabled only when validNASFWversion
                            		// accepts the session firmware against "4.0.0", the session
                            		// has a non-empty Qsync sid, and isToGoBox() is false.
                            		if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()) && session.getQsyncSid()!=null && session.getQsyncSid().length()>0) {
		                            	if( !session.isToGoBox()) 
		                            		mQsyncFolderPath = "/home/.Qsync";
                            		}
                            	}
                            	// Marked before the blocking fetch so a concurrent handlerInit run
                            	// can see a read in progress; handler clears it in its finally
                            	// block.
                            	reading = true;
                                fileList = getFileList(SelServer);
                                handler.sendEmptyMessage(0);
                            }catch(Exception e){
                                DebugLog.log(e);
                                reading = false;
                                fileList = null;
                                handler.sendEmptyMessage(0);
                            }

                        }
                    }).start();
        }
    };

    /**
     * Runs on the main thread after each fetch. It rebuilds the layout (so the header row matches
     * the new path), prepends extra rows, filters them with the syncing-folder map and binds the
     * adapter. The finally block always clears reading and dismisses the progress dialog, even
     * when a step throws.
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            try{
                initViewComponents();
                // Inside "/home/.Qsync", on servers for which isUseQsyncClustor accepts the Qsync
                // version, a ".Qtf_TeamFolder" entry typed FOLDER_TYPE_QSYNC_TEAM is put first in
                // the list. A null session throws here and is caught below.
                if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()) &&
                        currentPath.equals("/home/.Qsync")){
                    QCL_FileItem qsyncFileItem = new QCL_FileItem(".Qtf_TeamFolder", "", "",
                            "/home/.Qsync", "", true,CommonResource.FOLDER_TYPE_QSYNC_TEAM);
                    fileList.add(0,qsyncFileItem);
                }
                // Every folder below the root gets a ".." entry. Because it is also inserted at
                // index 0 after the team-folder row, ".." ends up first and the team folder
                // second.
                if (currentPath != null && currentPath.length() > 1){
                    if (fileList == null){
                        fileList = new ArrayList<QCL_FileItem>();
                    }
                    QCL_FileItem parentFileItem = new QCL_FileItem("..", "", "", currentPath, "", true,"");
                    fileList.add(0,parentFileItem);
                }

                // checkSyncingFolderInfo is handed the list and the server before the selected
                // sync folder map is read for the same server.
                SyncingFolderInfoManager syncingFolderInfoManager = SyncingFolderInfoManager.getInstance();
                syncingFolderInfoManager.checkSyncingFolderInfo(mActivity, fileList, session.getServer());
                HashMap<String, String> selectedFolderMap = syncingFolderInfoManager.getSelectedSyncFolderMap(session.getServer());
                // When the map is missing or has the "/home/.Qsync" key, every entry whose folder
                // path equals "/home/.Qsync" is removed. Matches are first set to null and then
                // all dropped with removeAll; ArrayList.set does not count as a structural change,
                // so the for-each loop is not interrupted.
                if (selectedFolderMap == null || selectedFolderMap.containsKey("/home/.Qsync")) {
                    int index = 0;
                    for (QCL_FileItem item : fileList) {
                        if (item.getFolderPath().equals("/home/.Qsync")) {
                            fileList.set(index, null);
                        }
                        index++;
                    }
                    fileList.removeAll(Collections.singleton(null));
                } else {
                    // Otherwise the "/home/.Qsync" entries stay in the list and the separate
                    // header row is dropped, so that folder does not appear twice.
                    mListView.removeHeaderView(mQsyncHeaderView);
                }

                mListView.setVisibility(View.VISIBLE);

                // Binds the filtered fileList; this must follow the row edits above, because the
                // adapter is built from the list as it stands now.
                setFileList();
            }catch (Exception e){
                DebugLog.log(e);
            }finally {
                reading = false;
                try{
                    showProgressDialog(false, false, true, null);
                }catch (Exception exception){
                    DebugLog.log("Exception: " + exception.toString());
                }
            }
        }
    };

    /**
     * Passed to ListController calls as their failure callback. It always toasts a generic error;
     * when msg.obj holds an Exception with a message, it also shows a debug toast built from that
     * message plus any "response" string in the message's data bundle, and logs the same text.
     */
    public Handler serverRequestFailedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(UploadFolderSelectorActivity.this, UploadFolderSelectorActivity.this.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();

            Exception exception = (Exception)msg.obj;
            String errorMsg = null;
            if (exception != null) {
                errorMsg = exception.getMessage();
                if(errorMsg!=null) {
                    errorMsg = UploadFolderSelectorActivity.this.getString(R.string.error_generic) + errorMsg;
                    Bundle bundle = msg.getData();
                    if(bundle!=null){
                        String response = bundle.getString("response");
                        if(response!=null){
                            errorMsg += " response: " + response;
                        }
                    }
                    ConfigDebugToast.show(UploadFolderSelectorActivity.this, errorMsg, Toast.LENGTH_LONG);
                    DebugLog.log(errorMsg);
                }
            }
        }
    };

    /**
     * Back-button logic for the layout: inside a folder it pops one level and relists. At the root
     * it leaves the screen, first reopening ChoosePhotoAutoUploadServer (clearing activities above
     * it) in auto-upload mode, or setting RESULT_CANCELED in the two save modes.
     */
    private OnClickListener backEvent = new OnClickListener(){
        public void onClick(View v) {
            if(mLinkedCurrentFolderPath.size()>0){
                mLinkedCurrentFolderPath.removeLast();
                handlerInit.sendEmptyMessage(0);
            }else{
                if (method == MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER){
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(UploadFolderSelectorActivity.this, ChoosePhotoAutoUploadServer.class);
                    intent.putExtra("server", SelServer);
                    startActivity(intent);
                } else if (method == MODE_PICK_FOLDER_TO_SAVE_DATA ||
                        method == MODE_PICK_FOLDER_TO_SAVE_DATAS) {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        }
    };

    /**
     * Acts on the folder chosen according to method. At the root ("/") only the auto-upload mode
     * does real work; anywhere else the real and display paths are rebuilt from the stack and the
     * mode decides the action. Any exception is logged and closes the activity.
     */
    private OnClickListener confirmButtonEvent = new OnClickListener(){
		public void onClick(View v) {
            // At the root, copy and move modes only show their title text as a toast, and folder
            // picking does nothing.
            if (mUploadFolderPath.equals("/")){
                switch (method){
                    case MODE_COPY_FILE:
                    case MODE_MULTICOPY_FILE:
                        Toast.makeText(UploadFolderSelectorActivity.this, R.string.copy_title, Toast.LENGTH_SHORT).show();
                        break;
                    case MODE_MOVE_FILE:
                    case MODE_MULTIMOVE_FILE:
                        Toast.makeText(UploadFolderSelectorActivity.this, R.string.move_title, Toast.LENGTH_SHORT).show();
                        break;
                    case MODE_PICK_FOLDER:
                        break;
                    // Auto-upload at the root falls back to a fixed "Camera Uploads" folder:
                    // "/Qsync/Camera Uploads" for servers where isQGenie() is true and
                    // "/home/.Qsync/Camera Uploads" for others.
                    case MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER:
                        if (SelServer!= null)
                        {
                            DebugLog.log("server.getUniqueID(): "+SelServer.getUniqueID());
                        	if ( SelServer.isQGenie())
	                        {
                                SelServer.setEnableAutoUpload(true);
                        		SelServer.setPhotoAutoUploadPath("/Qsync/Camera Uploads");
	                        }
                            else
                            {
                                SelServer.setEnableAutoUpload(true);
                                SelServer.setPhotoAutoUploadPath("/home/.Qsync/Camera Uploads");
                            }

                            // The activity closes only when updateServer reports success; after
                            // success the stored auto-upload state is reset and
                            // GlobalSettingsFragment is flagged to ask about uploading all photos.
                            // A null controller or a failed update leaves the screen open.
                            QBW_ServerController serverController = ServerRuntimeDataManager.getServerController();
                            if(serverController!=null) {
                                if (serverController.updateServer(SelServer.getUniqueID(), SelServer)) {
                                    CommonResource.resetAutoPhotoUploadInfo();
                                    GlobalSettingsFragment.mShowUploadAllPhotoConfirm = true;
                                    if (SelServer.isQGenie())
                                        GlobalSettingsFragment.mUploadFromNAS = false;
                                    else
                                        GlobalSettingsFragment.mUploadFromNAS = true;
                                    finish();
                                }
                            }
                        }
                        break;
                }
            }else{
                try{
                    Log.i("UploadFolder", mUploadFolderPath);
                    // These locals shadow the currentPath field; they are rebuilt from the stack
                    // so the team-folder and Qsync substitutions below do not change the field.
                    String displayPath="";
                    String currentPath="";
                    Intent finishActionSendIntent = new Intent();

                        for (FolderInfo folderInfo : mLinkedCurrentFolderPath) {
                            currentPath +=  folderInfo.getRealName();
                            displayPath +=  folderInfo.getDisplayName();
                        }
                        // The team folder's internal name is replaced by its localised label in
                        // the displayed path, and only in that case the real path goes through
                        // getValidCurrentPath.
                        if(displayPath.contains("/.Qtf_TeamFolder")) {
                            displayPath = displayPath.replace("/.Qtf_TeamFolder",
                                    "/"+getString(R.string.accepted_team_folder));
                            currentPath = CommonResource.getValidCurrentPath(currentPath);
                        }
                        // A displayed path under the Qsync folder is shown with "/Qsync" in its
                        // place, e.g. "/home/.Qsync/Photos" is displayed as "/Qsync/Photos".
                        if (mQsyncFolderPath.length()>0 && displayPath.startsWith(mQsyncFolderPath)){
                        	displayPath = displayPath.replace(mQsyncFolderPath,"/Qsync");
                        }
                    switch(method){
                        case MODE_COPY_FILE:
                            // check returns true when the destination is the source's own folder,
                            // or lies inside the folder being copied; the copy is then refused
                            // with a toast and the activity closes.
                            boolean isSame = check(getIntent().getExtras().getString("filepath"), mUploadFolderPath, getIntent().getExtras().getString("filename")); 
                            if (isSame){
                            	Toast.makeText(UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
                            	finish();
                            	return ;
                            }            	
                            new AsyncCopyTask().execute();
                            break;
                        case MODE_MOVE_FILE:
                        	isSame = check(getIntent().getExtras().getString("filepath"), mUploadFolderPath, getIntent().getExtras().getString("filename")); 
                            if (isSame){
                            	Toast.makeText(UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
                            	finish();
                            	return ;
                            }            	
                            new AsyncMoveTask().execute();
                            break;
                        case MODE_PICK_FOLDER:
                            // A non-empty path is stored under "PreferencesPhotoUploadForderPath";
                            // apply() writes it to disk in the background.
                            if (mUploadFolderPath!=null && !mUploadFolderPath.equals(""))
                                editor.putString("PreferencesPhotoUploadForderPath", mUploadFolderPath).apply();
                            finish();
                            break;
                        case MODE_MULTICOPY_FILE:
                            new AsyncMultiCopyTask().execute();
                            break;
                        case MODE_MULTIMOVE_FILE:
                            new AsyncMultiMoveTask().execute();
                            break;
                        // Prefers the real path rebuilt from the stack over mUploadFolderPath when
                        // it is non-empty. Outside open-in mode the server gets auto-upload
                        // enabled with this path; in open-in mode it gets the open-in flag and
                        // upload path instead.
                        case MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER:
                            if (SyncUtils.isStringNotEmpty(currentPath))
                                mUploadFolderPath = currentPath;
                            DebugLog.log("mUploadFolderPath: "+mUploadFolderPath);
                            if (!mUploadFolderPath.equals("") && SelServer!=null) {
                                DebugLog.log("SelServer.getUniqueID(): "+SelServer.getUniqueID());
                                if ( !isOpeninServer)
                                {
                                	if (SelServer.isQGenie())
                                	{
                                        SelServer.setEnableAutoUpload(true);
                                		SelServer.setPhotoAutoUploadPath(mUploadFolderPath);                        	
                                	}
                                    else
                                    {
                                        SelServer.setEnableAutoUpload(true);
                                        SelServer.setPhotoAutoUploadPath(mUploadFolderPath);
                                    }
                                }else{
                                    SelServer.setOpeninServer(true);
                                    SelServer.setOpeninUploadPath(mUploadFolderPath);
                                }

                                // Saves the edited server. On success, normal mode asks
                                // GlobalSettingsFragment to confirm uploading all photos and sets
                                // mUploadFromNAS to false for isQGenie() servers and true for
                                // others; open-in mode turns that confirmation off. The activity
                                // closes only after a successful update.
                                QBW_ServerController serverController = ServerRuntimeDataManager.getServerController();
                                if(serverController!=null) {
                                    if (serverController.updateServer(SelServer.getUniqueID(), SelServer)) {
                                        if ( !isOpeninServer){
                                            GlobalSettingsFragment.mShowUploadAllPhotoConfirm = true;
                                            if (SelServer.isQGenie())
                                                GlobalSettingsFragment.mUploadFromNAS = false;
                                            else
                                                GlobalSettingsFragment.mUploadFromNAS = true;
                                        }else{
                                            GlobalSettingsFragment.mShowUploadAllPhotoConfirm = false;
                                        }
                                        finish();
                                    }
                                }
                            }
                            break;
                        // The local path is captured in a final variable so the worker can use it.
                        // saveFileToNas receives the content resolver and session and runs off the
                        // main thread. The progress dialog is shown and dismissed through
                        // progressDialogHandler, and finishActionSend closes the activity on the
                        // main thread after the transfer centre opens.
                        case MODE_PICK_FOLDER_TO_SAVE_DATA:
                            final String uploadFilePath = currentPath;
                            progressDialogHandler.sendEmptyMessage(1);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonResource.saveFileToNas(uploadFilePath, CommonResource.getSharingUri(),
                                            getContentResolver(), session);
                                    SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = true;
                                    progressDialogHandler.sendEmptyMessage(2);
                                    UploadFolderSelectorActivity.this.LaunchTransferStatusCenter();
                                    finishActionSend.sendEmptyMessage(0);
                                }
                            }).start();
                            break;
                        // Remembers the extract destination in CommonResource and returns both the
                        // real and the display path with RESULT_OK.
                        case MODE_PICK_FOLDER_TO_EXTRACT:
                            CommonResource.setCurrentExtractFolderPath(currentPath);
                            finishActionSendIntent.putExtra(KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH, currentPath);
                            finishActionSendIntent.putExtra(KEY_BUNDLE_PATH_SELECT_RESULT_DISPLAY_PATH, displayPath);
                            setResult(RESULT_OK, finishActionSendIntent);
                            finish();
                            break;
                        // Same flow as the single-item save, but hands all shared URIs from
                        // CommonResource to saveFilesToNas.
                        case MODE_PICK_FOLDER_TO_SAVE_DATAS:
                            progressDialogHandler.sendEmptyMessage(1);
                            final String uploadFilesPath = currentPath;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonResource.saveFilesToNas(uploadFilesPath, CommonResource.getSharingUris(),
                                            getContentResolver(), session);
                                    SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = true;
                                    progressDialogHandler.sendEmptyMessage(2);
                                    UploadFolderSelectorActivity.this.LaunchTransferStatusCenter();
                                    finishActionSend.sendEmptyMessage(0);
                                }
                            }).start();
                            break;
                        // The advanced-search location is stored from mUploadFolderPath, while the
                        // result extras carry the path rebuilt from the stack; the two differ only
                        // when getValidCurrentPath changed it.
                        case MODE_SELECT_ADVANCED_SEARCH_PATH:
                            CommonResource.setAdvancedSearchLocation(mUploadFolderPath);
                            finishActionSendIntent.putExtra(KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH, currentPath);
                            finishActionSendIntent.putExtra(KEY_BUNDLE_PATH_SELECT_RESULT_DISPLAY_PATH, displayPath);
                            setResult(RESULT_OK, finishActionSendIntent);
                            finish();
                            break;
                    }
                }catch(Exception e){
                    DebugLog.log(e);
                    finish();
                }
            }
        }
    };

    /**
     * Lets worker threads close the activity by posting to the main thread.
     */
    private Handler finishActionSend = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    /**
     * Tints the touched button's text while pressed or moving and restores white on release.
     * Returning false leaves the event unconsumed, so normal click handling still runs.
     */
    private View.OnTouchListener buttonOnTouch = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // View.findViewById matches the view itself first, so this returns v when it carries
            // its own id.
            Button button = (Button) v.findViewById(v.getId());
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    button.setTextColor(Color.rgb(12, 128, 171));
                    break;
                case MotionEvent.ACTION_UP:
                    button.setTextColor(Color.WHITE);
                    break;
            }
            return false;
        }
    };

    /**
     * Builds the whole screen for the current stack. setContentView runs again on every call, so
     * the ListView, buttons and listeners are new objects each time, and anything bound to the old
     * ListView, such as its adapter or header, has to be added again. With no server selected it
     * returns right after setting the layout, leaving the views unwired.
     */
    private void initViewComponents() {
        setContentView(R.layout.hd_upload_folder_selector);
        setTitle(R.string.selectFolder);
        if(SelServer==null)
            return ;
        mListView = (ListView) findViewById(R.id.UploadFolderListView);
        mListView.setOnItemSelectedListener(itemListOnItemSelected);
        mListView.setItemsCanFocus(true);
        confirmButton = (Button)findViewById(R.id.UploadPathConfirmButton);
        confirmButton.setOnClickListener(confirmButtonEvent);
        View cancelButton = findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(new OnClickListener(){
            public void onClick( View v )
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Joins the stack into the real and display paths; an empty stack falls back to "/" for
        // both.
        String currentPath="";
        String displayPath="";
        for (FolderInfo folderInfo : mLinkedCurrentFolderPath)
        {
                currentPath +=  folderInfo.getRealName();
                displayPath +=  folderInfo.getDisplayName();
        }
		if ( currentPath.equals("") == true )
		{
			currentPath = "/";
			displayPath = "/";
		}
        // Applies the same team-folder label and "/Qsync" prefix substitutions as the confirm
        // handler, so the title matches what the result intent reports.
        if(displayPath.contains("/.Qtf_TeamFolder"))
            displayPath = displayPath.replace("/.Qtf_TeamFolder",
                    "/"+getString(R.string.accepted_team_folder));
        if (mQsyncFolderPath.length()>0 && displayPath.startsWith(mQsyncFolderPath))
        	displayPath = displayPath.replace(mQsyncFolderPath,"/Qsync");
        DebugLog.log("currentPath: " + currentPath);


        currentPathTitle = (TextView ) findViewById(R.id.IDTV_CURRENT_FOLDER);
       
        // Stores the path in the field read by the listing code and resets the upload destination
        // to match it.
        this.currentPath = currentPath;
        mUploadFolderPath = this.currentPath;
        // At the root, when the Qsync path is known, a header row with the Qsync folder icon and
        // the title "Qsync" is added; tapping it pushes that folder. It is added here, before
        // handler sets the adapter, which older Android versions require for header views.
        if((this.currentPath.equals("/") || this.currentPath.equals(""))&& mQsyncFolderPath.length()>0){
        	if(null!=mInflater){
	            mQsyncHeaderView = mInflater.inflate(R.layout.hd_folder_listview_item, null);
	            if (mQsyncHeaderView != null){
		            CheckBox mCheckBox = (CheckBox) mQsyncHeaderView.findViewById(R.id.multiSelect_cb);
		            ImageView mListImage = (ImageView) mQsyncHeaderView.findViewById(R.id.listImage);
		            TextView mListView_ItemTitle = (TextView)mQsyncHeaderView.findViewById(R.id.ItemTitle);
		            ImageView mListView_ItemImage = (ImageView)mQsyncHeaderView.findViewById(R.id.ItemImage);
		            if (null != mCheckBox)
		            	mCheckBox.setChecked(false);
		            if (null != mListImage)
		                mListImage.setImageDrawable(getResources().getDrawable(MultiIconUtil.ICON_FOLDER_QSYNC));
		            if (null != mListView_ItemTitle)
		            	mListView_ItemTitle.setText("Qsync");
		            mQsyncHeaderView.setOnClickListener(QsyncFolderClickEvent);
		            mListView.addHeaderView(mQsyncHeaderView);
	            }else{
	            	DebugLog.log("qsyncFolderView is null!!! wth!");
	            }
        	}
        }
        if (mQsyncFolderPath.length()>0 && currentPath.startsWith(mQsyncFolderPath))
        {
            currentPathTitle.setText(displayPath );
        }
        else
            currentPathTitle.setText(displayPath );

    	// In open-in mode the root hides the confirm button; the visibility is decided again below
    	// from the stack.
    	if ( isOpeninServer)
    	{
            if ( this.currentPath.equals("/") || this.currentPath.equals(""))
        		confirmButton.setVisibility(View.INVISIBLE);
    	}else{
    		confirmButton.setVisibility(View.VISIBLE);
    	}
        
        setPath(this.currentPath);

        // Final visibility of the confirm and add-folder controls. Inside a folder both are shown,
        // unless the last stack entry is a FOLDER_TYPE_QSYNC_TEAM folder, where both are hidden.
        // At the root both are hidden and the tag is set to ROOT_TAG.
        if (getCurrentFolderPath().size() >0){
            ((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(CHILD_TAG);
            
            if ( getCurrentFolderPath().getLast().getFolderType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)){
                confirmButton.setVisibility(View.GONE);
                findViewById(R.id.imageView_AddFolderButton).setVisibility(View.GONE);
            }
            else {
                confirmButton.setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_AddFolderButton).setVisibility(View.VISIBLE);
            }
        }
        else{
        	((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(ROOT_TAG);
        	confirmButton.setVisibility(View.GONE);
            findViewById(R.id.imageView_AddFolderButton).setVisibility(View.GONE);
        }
        ((ImageView)findViewById(R.id.imageView_AddFolderButton)).setOnClickListener(enterAddFolderEvent);
    }

    /**
     * Runs on the handlerInit worker thread and chooses the listing source from the stack: the
     * team-folder list when the last entry is "/.Qtf_TeamFolder", the folder list of currentPath
     * for other folders, and the writable share roots for an empty stack. It assigns fileList as
     * well as returning it.
     */
    private ArrayList<QCL_FileItem> getFileList(QCL_Server server) {
        if (getCurrentFolderPath().size() >0){
        	if ( getCurrentFolderPath().getLast().getRealName().equals("/.Qtf_TeamFolder")){
        		// Requests one page of team folders, with bounds from getListItemBound(1, 100),
        		// and converts them into file items under currentPath.
        		int range[] = TeamFolderDefineValue.getListItemBound(1,100);        		
        		qbox_team_folder temp_team_folder = ListController.getTeamFolderList(session, mActivity, QtsFileStationDefineValue.EventType.SHARED, 32, range[0], range[1], null);
        		fileList = qbox_team_folder.transferTeamFolderListToQCL_FileItemList(temp_team_folder.getTeam_folder(),currentPath ); 
        		if ( fileList != null && fileList.size() > 0 ){
        			// Rewrites the "qsync_teamfolderid_map_name" store so it holds exactly the
        			// listed team folders, each item path plus "/" mapped to its title; commit()
        			// writes synchronously, which is acceptable on this worker thread.
        			SharedPreferences sharedPref = mActivity.getSharedPreferences("qsync_teamfolderid_map_name", Context.MODE_PRIVATE);
        	    	SharedPreferences.Editor editor = sharedPref.edit();
        	    	editor.clear();
        			for ( QCL_FileItem fileItem : fileList )
        			{
        		    	editor.putString(fileItem.getPath() + "/", fileItem.getTitle());
        			}
            	    editor.commit();
            	}
        	}
        	else
        	{
                fileList = ListController.getFolderList(UploadFolderSelectorActivity.this, session, currentPath, serverRequestFailedHandler, true, null);
        		((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(CHILD_TAG);
        	}
        }
        else{
        	fileList = ListController.getWritableShareRootFolderList(UploadFolderSelectorActivity.this, session, serverRequestFailedHandler, true, true);
        	((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(ROOT_TAG);
        }

        return fileList;
    }

    /**
     * Turns fileList into the row maps the adapter reads: "ItemImage" is set to the more-arrow
     * icon only for entries that have subfolders, and "ItemTitle" holds the name, with the Qsync
     * folder path shown as "Qsync". When fileList is null no adapter is set and the freshly
     * inflated list stays empty.
     */
    private void setFileList() {
        folderTitleList = new ArrayList<HashMap<String, Object>>();
        FolderListSimpleAdapter mFolderListAdapter = null;
        if (fileList != null)
        {
            for (QCL_FileItem p : fileList ) {
                folderMap = new HashMap<String, Object>();
                if (p.isHasSubFolder())
                	folderMap.put("ItemImage", R.drawable.ico_more);
                String nameString = p.getName();
                if ( nameString.equals(mQsyncFolderPath))
                	nameString = "Qsync";
                folderMap.put("ItemTitle", nameString);
                folderTitleList.add(folderMap);
            }
          mFolderListAdapter = new FolderListSimpleAdapter(this, folderTitleList, R.layout.folder_listview_item,
                new String[] { "ItemImage", "ItemTitle"}, new int[] { R.id.ItemImage, R.id.ItemTitle } , this, fileList );
        }

        if(mFolderListAdapter !=  null){
            mListView.setAdapter(mFolderListAdapter);
        }
        // Rows act as single selections: long presses are off and the choice mode allows one
        // checked row.
        mListView.setLongClickable(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Since setItemsCanFocus(true) lets rows take focus, selection moves focus by hand: the
     * previously focused child becomes unfocusable and the newly selected row becomes focusable
     * and requests focus.
     */
    OnItemSelectedListener itemListOnItemSelected = new OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            if (parent.getFocusedChild() != null ){
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null){
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Back inside a folder closes the activity with RESULT_CANCELED and consumes the key; it does
     * not pop one level the way backEvent does. At the root the auto-upload mode reopens
     * ChoosePhotoAutoUploadServer first, and the key then passes to the default handling after
     * finish().
     */
    public boolean onKeyDown( int keyCode, KeyEvent event ){
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            if(mLinkedCurrentFolderPath.size()>0){
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }else{
                if (method == MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER){
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(UploadFolderSelectorActivity.this, ChoosePhotoAutoUploadServer.class);
                    intent.putExtra("server", SelServer);
                    startActivity(intent);
                }
                finish();
                return super.onKeyDown(keyCode, event);
            }
        }else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the live stack, not a copy; changes made by callers show up at the next
     * initViewComponents.
     */
    public LinkedList<FolderInfo> getCurrentFolderPath() {
        return mLinkedCurrentFolderPath;
    }

    /**
     * Replaces the stack object; the views follow only after the next rebuild, for example through
     * handlerInit.
     */
    public void setCurrentFolderPath(LinkedList<FolderInfo> path) {
        this.mLinkedCurrentFolderPath = path;
    }

    public void setUploadFolderPath(String path) {
        this.mUploadFolderPath = path;
    }

    public String getUploadFolderPath() {
        return this.mUploadFolderPath;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    /**
     * Decides whether dest is the source's own location or lies inside the item being moved or
     * copied, by comparing "/"-split segments. A name without "." is treated as a folder. In that
     * case every source segment must match dest, and the dest segment right after them must equal
     * the name: "/A/B" with name "C" against "/A/B/C/D" gives true. Otherwise equal segment counts
     * with all segments equal give true: "/A/B" against "/A/B". Everything else gives false.
     */
    private boolean check(String source, String dest, String source_name){
    	Log.i("check", "source :" + source);
    	Log.i("check", "dest :" + dest);
    	Log.i("check", "source_name :" + source_name);
    	String[] source_split = source.split("/");
    	String[] dest_split = dest.split("/");
    	boolean result = true;
    	
    	
    	if (source_split.length < dest_split.length && (source_name.lastIndexOf(".") == -1) ){//資料夾判斷
			Log.i("check", "source_name :" + source_name);
			for (int i=0; i < source_split.length ; i++){
				Log.i("check", "compare :" + dest_split[i] + " | " +source_split[i]);
				if (dest_split[i].toString().equals(source_split[i].toString()) ){
					if (i==source_split.length-1){
						if (source_name.toString().equals(dest_split[source_split.length])  ){
							return result;
						} else {
							return false;
						}
					}
				} else{
					 return false;
				}
			}
			return result;
    	}else if(source_split.length == dest_split.length){//檔案判斷	
        	for (int i=0; i < source_split.length  ; i++){
				if (!dest_split[i].toString().equals(source_split[i].toString()) ){
					return false;
				}
			}
			return result;
    	}
    	
    		
		return false;
    }

    /**
     * Creates a folder in the current path. Without a network it only toasts. The tag decides
     * between a refusal dialog at the root and a name dialog elsewhere; an accepted valid name
     * sets refreshFlag and runs a BackgroundOperationTask that adds the folder and then relists.
     */
    private OnClickListener enterAddFolderEvent = new OnClickListener() // add folder
    {
        // Holds the EditText of the latest dialog so the OK button and the delayed keyboard call
        // read the same field; each click creates a new one.
        EditText et;
        public void onClick( View v )
        {
            if(!QCL_NetworkCheck.networkIsAvailable(UploadFolderSelectorActivity.this)){
                Toast.makeText(UploadFolderSelectorActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return ;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(UploadFolderSelectorActivity.this);
            // Tags are set as Integer objects, so toString followed by parseInt recovers ROOT_TAG
            // or CHILD_TAG; any other tag falls through to the create dialog.
            switch ( Integer.parseInt(v.getTag().toString()) )
            {
                case ROOT_TAG: // folders cannot be added at root
                    builder.setTitle(R.string.warning).setMessage(R.string.cant_change)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                public void onClick( DialogInterface dialog, int which ){ 
                                }
                            }).show();
                    break;
                case CHILD_TAG: // create folder
                default:
                    et = new EditText( UploadFolderSelectorActivity.this );
                    LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    et.setLayoutParams( vlp );
                    et.setSingleLine( true );
                    builder.setTitle(R.string.new_a_folder)
                            .setMessage(R.string.folder_name)
                            .setView(et)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                	try
                                	{
                                		// Invalid names only show a warning. Valid ones are
                                		// cleaned by getRefinedFileName and sent under the
                                		// "addFolder" key that doAddFolderInCurrentPath reads.
                                		if (CommonFunctions.validateFileName(et.getText().toString()) == false)
                                			QBU_MessageDialog.show(UploadFolderSelectorActivity.this, R.string.warning, R.string.str_folder_name_is_empty);
                                		else{
	                                		// Forces the relist after the add to query the server
	                                		// instead of the cached listing.
	                                		refreshFlag = true;
	                                		Bundle params = new Bundle();
	                                		params.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
	                                		new BackgroundOperationTask(currentPath, params)
	                                				.execute("doAddFolderInCurrentPath");
                                		}
                                	}catch (Exception e){
                                		DebugLog.log(e);
                                	}
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    // The keyboard request is posted 200 ms later instead of being made right
                    // after show().
                    et.requestFocus();
                    et.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(et, 0);
                        }
                    }, 200);
                    break;
            }
        }
    };

    private void setPath(String path){
    }

    /**
     * Lets doListItemsInCurrentPath, running on a background thread, report a missing network as a
     * toast on the main thread.
     */
    public Handler noNetworkHandler = new Handler(){
        public void handleMessage(Message msg) {
            Toast.makeText(UploadFolderSelectorActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Copies one item, named by the "filename", "filepath" and "fileType" extras, into
     * mUploadFolderPath. After a successful server call it registers a BackgroundCopyTask under
     * the returned pid, and it watches that task only when the destination lies in a folder-sync
     * directory. It returns true only when copyFile reports STATUS_SUCCESS.
     */
    public class AsyncCopyTask extends AsyncTask<Void,  Void, Boolean>
    {
        private String mName;
        private String mPath; 
        private String mType;           
		@Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try
            {
                mName = getIntent().getExtras().getString("filename");
                mPath = getIntent().getExtras().getString("filepath");
                mType = getIntent().getExtras().getString("fileType");
                DebugLog.log("ProgressDialog.show()");
                // Dismissing the progress dialog cancels the task; a failure while reading the
                // extras cancels it as well.
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            }catch (Exception ex)
            {
                DebugLog.log(ex);
                cancel(true);
            }
            DebugLog.log("onPreExecute() left");      
        }
        @Override
        protected Boolean  doInBackground(Void ... params) {
            boolean successFlag = false;
            try{
                // Clears the cached listing of the destination. The cache key is the cache
                // directory plus the UTF-8 URL-encoded path, e.g. "/A B" becomes "%2FA+B".
                CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath , "UTF-8"));
                NasDaemonTaskState copyRet = new NasDaemonTaskState();
                copyRet.setTaskType(3);
                copyRet = ListController.copyFile(session, mPath , mName , mUploadFolderPath, serverRequestFailedHandler);
                String sourcePathName;
                // Folders are listed under the name produced by formatDir, files under their plain
                // name; that name is used both in the task's file list and to build the new
                // location checked below.
                if (CommonResource.isFolderType(mType)) {
                    sourcePathName = SyncUtils.formatDir(mName);
                } else {
                    sourcePathName = mName;
                }
                if (copyRet != null ){
                    if (copyRet.getStatus() == NasDaemonTaskState.STATUS_SUCCESS ){
                        ArrayList<String> fileList = new ArrayList<String>();
                        fileList.add(sourcePathName);
                        String filePathNewLocation = SyncUtils.formatPath(mUploadFolderPath, sourcePathName);
                        boolean isLocalEventToSyncFolderInProgress =
                                SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory
                                        (session.getServer(), filePathNewLocation);

                        BackgroundCopyTask backgroundCopyTask = new BackgroundCopyTask.Builder().setSession(session).setStartTime(QCL_HelperUtil.getDateTimeNow()).
                                setPid(copyRet.getPid()).setSource(mPath).setDestination(mUploadFolderPath).setFileList(fileList).build();
                        BackgroundTaskManager.getInstance().add(backgroundCopyTask);

                        // Only copies that land in a folder-sync directory attach
                        // mCopyStatusListener, which writes the sync log when the copy completes.
                        if(isLocalEventToSyncFolderInProgress) {
                            BackgroundTaskManager.getInstance().setStatusUpdateListener(mCopyStatusListener, true);
                            BackgroundTaskManager.getInstance().startUpdateStatus();
                        }
                        successFlag = true;
                    }
                }
            }catch(Exception e){
               DebugLog.log(e);
            }

            return  successFlag;
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
                showProgressDialog(false,false, true,null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgressDialog(false,false, true,null);

            // Any failure, including a refused or failed copy, shows the source_same toast;
            // success opens the background task list for the server. Both paths close this
            // activity.
            if(result != true){
				Toast.makeText( UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();

            }else{
                Intent intent = new Intent(UploadFolderSelectorActivity.this, BackgroundTaskListActivity.class);
                intent.putExtra("server", SelServer);
                startActivity(intent);
                finish();
            }
        }
    }
    
    /**
     * Moves one item, named by the same three extras as the copy. The cached listings of both the
     * destination and the source are cleared. On success a BackgroundMoveTask is registered,
     * mMoveStatusListener is always attached, and offline copies of the moved item are cancelled
     * unless it came from "/home/.Qsync/Mobile/". The server state is returned so onPostExecute
     * can tell permission errors apart.
     */
    public class AsyncMoveTask extends AsyncTask<Void,  Void, NasDaemonTaskState>
    {
        private String mName;
        private String mPath;
        private String mType;
        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try
            {
                mName = getIntent().getExtras().getString("filename");
                mPath = getIntent().getExtras().getString("filepath");
                mType = getIntent().getExtras().getString("fileType");
                DebugLog.log("ProgressDialog.show()");
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                    	cancel(true);
                    }
                });
            }catch (Exception ex)
            {
                DebugLog.log(ex);
                cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }
        @Override
        protected NasDaemonTaskState  doInBackground(Void ... params) {
        	NasDaemonTaskState moveRet = new NasDaemonTaskState();
            try{
                CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath , "UTF-8"));  	
                CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(mPath , "UTF-8"));  
                moveRet.setTaskType(2);
                moveRet = ListController.moveFile(session, mPath , mName , mUploadFolderPath, serverRequestFailedHandler);
                String sourcePathName;
                if (CommonResource.isFolderType(mType)) {
                    sourcePathName = SyncUtils.formatDir(mName);
                } else {
                    sourcePathName = mName;
                }
                if (moveRet != null ){
                	if (moveRet.getStatus() == NasDaemonTaskState.STATUS_SUCCESS ){
                        ArrayList<String> fileList = new ArrayList<String>();
                        fileList.add(sourcePathName);
                        BackgroundMoveTask backgroundMoveTask = new BackgroundMoveTask.Builder().setSession(session).setStartTime(QCL_HelperUtil.getDateTimeNow()).
                                setPid(moveRet.getPid()).setSource(mPath).setDestination(mUploadFolderPath).setFileList(fileList).build();
                        BackgroundTaskManager.getInstance().add(backgroundMoveTask);
                        BackgroundTaskManager.getInstance().setStatusUpdateListener(mMoveStatusListener, true);
                        BackgroundTaskManager.getInstance().startUpdateStatus();
                        // Passes one-element lists and a count of 1 to doCancelMultipleOffline,
                        // the same call the multi-move task makes for all items at once.
                        if (mPath != null) {
                            if (!mPath.startsWith("/home/.Qsync/Mobile/")){
                                ArrayList<String> fileListTemp = new ArrayList<String>();
                                fileListTemp.add(mPath);
                                ArrayList<String> fileNameListTemp = new ArrayList<String>();
                                fileNameListTemp.add(mName);
                                ArrayList<String> fileTypeListTemp = new ArrayList<String>();
                                fileTypeListTemp.add(mType);
                                SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(fileListTemp, fileNameListTemp, fileTypeListTemp,
                                        SelServer, 1);
                            }
                        }
                	}
                }
            }catch(Exception e){
               DebugLog.log(e);
            }
            return  moveRet;
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            if(isCancelled())
                showProgressDialog(false,false, true,null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);
            showProgressDialog(false,false, true,null);
            // A null result maps to 0, which reaches the default branch unless a status constant
            // equals 0. Success sets RESULT_OK and opens the task list, a permission error shows
            // its own toast, and every other status shows source_same; the activity closes in all
            // three cases.
            switch(result != null ? result.getStatus() : 0){
                case NasDaemonTaskState.STATUS_SUCCESS:
                    Intent intent = new Intent(UploadFolderSelectorActivity.this, BackgroundTaskListActivity.class);
                    intent.putExtra("server", SelServer);
                    setResult(RESULT_OK);
                    startActivity(intent);
                    break;
                case NasDaemonTaskState.STATUS_PERMISSION_DENIED:
                    Toast.makeText( getApplicationContext() ,R.string.qcl_folder_permission_denied, Toast.LENGTH_SHORT).show();
                    break;
                default:
                	Toast.makeText( UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
                	break;
            }
            finish();
        }
    }
    
    /**
     * Copies the items listed in the three array extras, which must be parallel lists of equal
     * length. Items are sent in batches by source folder, as described below. An empty list makes
     * mPaths.get(0) throw, which is logged and yields false.
     */
    public class AsyncMultiCopyTask extends AsyncTask<Void,  Void, Boolean>
    {
        private ArrayList<String> mName;
        private ArrayList<String> mPaths; 
        private ArrayList<String> mTypes;        
        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try
            {
                mName = getIntent().getExtras().getStringArrayList("filename");
                mPaths = getIntent().getExtras().getStringArrayList("filepath");
                mTypes = getIntent().getExtras().getStringArrayList("fileType");
                DebugLog.log("ProgressDialog.show()");
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                    	cancel(true);
                    }
                });
            }catch (Exception ex)
            {
                DebugLog.log(ex);
                cancel(true);
            }
            DebugLog.log("onPreExecute() left");
            
            
        }
        @Override
        protected Boolean  doInBackground(Void ... params) {
            boolean successFlag = false;
            try{            	
            	ArrayList<String> fileList = new ArrayList<String>();
            	// Only the destination's cached listing is cleared; the sources are unchanged by a
            	// copy.
            	CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(UploadFolderSelectorActivity.this.mUploadFolderPath , "UTF-8"));
            	String beforePath = mPaths.get(0) ;
            	NasDaemonTaskState copyRet = new NasDaemonTaskState();
            	copyRet.setTaskType(3);
            	// Consecutive items go out in batches, one multiCopy call per batch. A batch
            	// closes when the next item's path differs from the current one's. beforePath starts as
            	// the first path and becomes the path of each batch just sent. Example: paths /A,
            	// /A, /B with names x, y, z send x and y from /A, then z alone from /B.
            	for (int i=0; i < mPaths.size() ; i++){

                     // Any item that check() rejects stops the whole run. Batches already sent
                     // stay sent, and the names gathered for the current batch are dropped. With
                     // paths /A, /A, /B, if z from /B is rejected, x and y were already sent and
                     // true is returned; if x is rejected, false is returned and nothing is sent.
                     if (check(mPaths.get(i), mUploadFolderPath, mName.get(i))){
                         //copy的檢查
	                	return successFlag;
	                }

            	    String sourcePathName;
            		if (CommonResource.isFolderType(mTypes.get(i))) 
            			sourcePathName = SyncUtils.formatDir(mName.get(i));
            		else 
            			sourcePathName = mName.get(i);
            		fileList.add(sourcePathName);
            		
            		// The final item always closes a batch, because there is no next path to
            		// compare with.
            		boolean isLastIndex = (i+1 < mPaths.size() && mPaths.get(i).equals(mPaths.get(i+1))) ? false : true;
            		if (isLastIndex){
                        copyRet = ListController.multiCopy(session, mPaths.get(i), fileList, fileList.size(), mUploadFolderPath, serverRequestFailedHandler);
                        if(copyRet.getStatus() == NasDaemonTaskState.STATUS_SUCCESS ){
                            // Only the last name of the batch is checked against the folder-sync
                            // directory to decide whether to watch the task.
                            String filePathNewLocation = SyncUtils.formatPath(mUploadFolderPath, sourcePathName);
                            boolean isLocalEventToSyncFolderInProgress =
                                    SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory
                                            (session.getServer(), filePathNewLocation);

                            BackgroundCopyTask backgroundCopyTask = new BackgroundCopyTask.Builder().setSession(session).setStartTime(QCL_HelperUtil.getDateTimeNow()).
                                    setPid(copyRet.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(fileList).build();
                            BackgroundTaskManager.getInstance().add(backgroundCopyTask);
                            if(isLocalEventToSyncFolderInProgress) {
                                BackgroundTaskManager.getInstance().setStatusUpdateListener(mCopyStatusListener, true);
                                BackgroundTaskManager.getInstance().startUpdateStatus();
                            }
                        }
                        // successFlag turns true once any multiCopy call returns, whatever its
                        // status; fileList is then cleared for the next batch.
                        successFlag = true;
                        beforePath = mPaths.get(i);
                        fileList.clear();
                    }
            	}
            	
            }catch(Exception e){
               DebugLog.log(e);
            }

            return  successFlag;
        }
        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
                showProgressDialog(false,false, true,null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgressDialog(false,false, true,null);

            if(result != true){
				Toast.makeText( UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();

            }else{
                Intent intent = new Intent(UploadFolderSelectorActivity.this, BackgroundTaskListActivity.class);
                intent.putExtra("server", SelServer);
                startActivity(intent);
                finish();
            }
        }
    }  
 
    /**
     * Moves the listed items in batches by source folder, using the same rule as
     * AsyncMultiCopyTask. Cached listings of the destination and of every source are cleared
     * first. After the loop, offline copies of all items are cancelled together unless any source
     * lies under "/home/.Qsync/Mobile/"; an early return from check() skips that step.
     */
    public class AsyncMultiMoveTask extends AsyncTask<Void,  Void, Boolean>
    {
        private ArrayList<String> mName;
        private ArrayList<String> mPaths;
        private ArrayList<String> mTypes;

        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try
            {
                mName = getIntent().getExtras().getStringArrayList("filename");
                mPaths = getIntent().getExtras().getStringArrayList("filepath");
                mTypes = getIntent().getExtras().getStringArrayList("fileType");
                DebugLog.log("ProgressDialog.show()");
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            }catch (Exception ex)
            {
                DebugLog.log(ex);
                cancel(true);
            }
            DebugLog.log("onPreExecute() left");


        }
        @Override
        protected Boolean  doInBackground(Void ... params) {
            boolean successFlag = false;
            try{

                ArrayList<String> fileList = new ArrayList<String>();
                CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(UploadFolderSelectorActivity.this.mUploadFolderPath , "UTF-8"));
                for (int i=0; i < mPaths.size() ; i++){
                    CacheParse.deleteCache(UploadFolderSelectorActivity.this.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(i) , "UTF-8"));
                }
                NasDaemonTaskState moveRet = new NasDaemonTaskState();
                String beforePath = mPaths.get(0) ;
                boolean isSyncFolderContained = false;
                // Same batching rule as AsyncMultiCopyTask: a batch is sent when the next path
                // differs from the current item's path.
                for (int i=0; i < mPaths.size() ; i++){
                    // One source under "/home/.Qsync/Mobile/" is enough to skip the offline
                    // cancellation for the whole list.
                    if (mPaths.get(i).startsWith("/home/.Qsync/Mobile/")) {
                        isSyncFolderContained = true;
                    }
                    moveRet = new NasDaemonTaskState();


                    // A rejected item ends the run at once with the current flag, exactly as in
                    // the copy task.
                    if (check(mPaths.get(i), mUploadFolderPath, mName.get(i))){
                        //move的檢查
                        return successFlag;
                    }
                    String sourcePathName;
                    if (CommonResource.isFolderType(mTypes.get(i)))
                        sourcePathName = SyncUtils.formatDir(mName.get(i));
                    else
                        sourcePathName = mName.get(i);
                    fileList.add(sourcePathName);
                    boolean isLastIndex = (i+1 < mPaths.size() && mPaths.get(i).equals(mPaths.get(i+1))) ? false : true;
                    if (isLastIndex){
                        // Each successful batch registers its own BackgroundMoveTask and
                        // re-attaches mMoveStatusListener before starting status updates.
                        // successFlag is set below whatever the batch status was.
                        moveRet = ListController.multiMove(session, mPaths.get(i), fileList, fileList.size(), mUploadFolderPath, serverRequestFailedHandler);
                        if(moveRet.getStatus() == NasDaemonTaskState.STATUS_SUCCESS ){
                            BackgroundMoveTask backgroundMoveTask = new BackgroundMoveTask.Builder().setSession(session).setStartTime(QCL_HelperUtil.getDateTimeNow()).
                                    setPid(moveRet.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(fileList).build();
                            BackgroundTaskManager.getInstance().add(backgroundMoveTask);
                            BackgroundTaskManager.getInstance().setStatusUpdateListener(mMoveStatusListener, true);
                            BackgroundTaskManager.getInstance().startUpdateStatus();
                        }
                        successFlag = true;
                        beforePath = mPaths.get(i);
                        fileList.clear();
                    }
                }

                if(!isSyncFolderContained) {
                    SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(mPaths, mName, mTypes,
                            SelServer, mPaths.size());
                }
            }catch(Exception e){
               DebugLog.log(e);
            }

            return  successFlag;
        }
        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            if(isCancelled())
                showProgressDialog(false,false, true,null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgressDialog(false,false, true,null);
            
            if(result != true){
				Toast.makeText( UploadFolderSelectorActivity.this, R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();

            }else{
                Intent intent = new Intent(UploadFolderSelectorActivity.this, BackgroundTaskListActivity.class);
                intent.putExtra("server", SelServer);
                setResult(RESULT_OK);
                startActivity(intent);
                finish();
            }
        }
    }
	
    /**
     * One background action run by BackgroundOperationTask; implementations are looked up by a
     * string name.
     */
    public interface doBackgroundOperation {
		public void invoke();
	}
    
    /**
     * Runs one named action on a worker thread and then relists. The constructor maps names to
     * actions, execute() receives the name, and the returned list replaces fileList. mErrorCode
     * carries a permission failure from the action to onPostExecute.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>> {
    	public static final int SUCCESS = 0;
    	public static final int PERMISSION_DENIED = 1;
    	
    	public static final String PARAM_ADD_FOLDER = "addFolder";
    	
    	private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
    	
    	public String mCurrentPath = "";
    	Bundle mBundle = null;
    	
    	private ArrayList<QCL_FileItem> mTaskFileList = null;
    	
    	private int mErrorCode = SUCCESS;
    	
    	/**
    	 * Keeps the path current at creation, so the callbacks can tell whether the user has since
    	 * moved to another folder.
    	 */
    	public BackgroundOperationTask(String currentPath, Bundle bundle) {
    		mCurrentPath = currentPath;
    		mBundle = bundle;
    		mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
    		mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
    	}
		/**
		 * Rebuilds the layout and shows a progress dialog whose dismissal cancels this task.
		 */
		@Override
        protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try
			{
				
	        	initViewComponents();
	            showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						BackgroundOperationTask.this.cancel(true);
					}
				});
			}catch (Exception ex)
			{
				DebugLog.log(ex);
				BackgroundOperationTask.this.cancel(true);
			}
			DebugLog.log("onPreExecute() left");
			
			
		}
		@Override
	    protected ArrayList<QCL_FileItem> doInBackground(String... currentOperation) {
	    	DebugLog.log("doInBackground(String... currentOperation) called");
	    	try{
	        	// An unknown action name yields a null map entry, whose invoke() throws. Any
	        	// exception runs onCancelled on the main thread; isCancelled() is still false
	        	// then, so that call only clears refreshFlag, and onPostExecute still receives
	        	// mTaskFileList.
	        	if (currentOperation[0] != null){
	        		DebugLog.log("currentOperation: " + currentOperation[0]);
	        		mOperationMap.get(currentOperation[0]).invoke();
	        	}else{
	        		DebugLog.log("Shall not happen! currentOperation[0] is null!");
	        	}
	    	}catch(Exception ex){
	    		DebugLog.log(ex);
	    		runOnUiThread(new Runnable(){
	    			
					@Override
					public void run() {
						
						BackgroundOperationTask.this.onCancelled();
					}
	    		});
	    	}
	    	if (mTaskFileList != null)
	    		DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
	    	return mTaskFileList;
	    }
	    /**
	     * Only a real cancel empties the task's list, and only when the user is still on the same
	     * folder, and dismisses the dialog. refreshFlag is cleared in every case so the next
	     * listing may use the cache again.
	     */
	    @Override
	    protected void onCancelled() {
	    	DebugLog.log("onCancelled() called");
	        if(isCancelled()){
	        	if (mCurrentPath.equals(currentPath)){
    				if (mTaskFileList != null && mTaskFileList.size() >0 ){
    					mTaskFileList.clear();
	        		}
	        	}
	        	showProgressDialog(false,false, true,null);
	        }
	        refreshFlag = false;
	        super.onCancelled();
	    }
	    /**
	     * Unless cancelled, the result becomes fileList. When the user is still on the same folder
	     * the layout is rebuilt, the list is shown when non-empty, and refreshFlag is cleared.
	     * handler is posted either way to add the extra rows and bind the list, and a permission
	     * failure from adding the folder shows a warning dialog.
	     */
	    @Override
	    protected void onPostExecute(ArrayList<QCL_FileItem> result) {
	    	DebugLog.log("onPostExecute() called");
	        super.onPostExecute(result);
	        if (!isCancelled()){
		        fileList = result;
		        if(result!=null) {
		            DebugLog.log("fileList.size(): " + fileList.size());
		        }
		        if (mCurrentPath.equals(currentPath)){ 
		        	
		        	initViewComponents();
		            if(result!=null && result.size()>0)
		            	mListView.setVisibility(View.VISIBLE);
		            refreshFlag = false;
		        }
		        handler.sendEmptyMessage(0); 
		        showProgressDialog(false,false, true,null);
		        if ( mErrorCode != SUCCESS ) {
		        	if ( mErrorCode == PERMISSION_DENIED )
		        		QBU_MessageDialog.show(UploadFolderSelectorActivity.this, R.string.warning, R.string.str_permission_denied);
		        }
	        }
	    } 	    


	    @Override
	    protected void onProgressUpdate(Integer ...progress) {
	        super.onProgressUpdate(progress);
	    }
	    
	    /**
	     * Lists mCurrentPath without a network check failure: without a network it sets a null
	     * list and toasts through noNetworkHandler. Otherwise it reads the cached listing, using
	     * the key "root" for "/" or an empty path, and fetches from the server when refreshFlag is
	     * set or the cache is empty; otherwise it parses the cached text.
	     */
	    private class doListItemsInCurrentPath implements doBackgroundOperation{
	    	@Override
			public void invoke() {
	    		DebugLog.log("++++++++");
	    		if(!QCL_NetworkCheck.networkIsAvailable(UploadFolderSelectorActivity.this)){
	    			mTaskFileList = null ;
	    			noNetworkHandler.sendEmptyMessage(0);
	    			return ;
				} 
				String xmlString;
				if(mCurrentPath.equals("/") || mCurrentPath.equals("")){
					xmlString  = FileController.read(session.getServer(), "root", UploadFolderSelectorActivity.this);

				}
				else{
					xmlString  = FileController.read(session.getServer(), mCurrentPath, UploadFolderSelectorActivity.this);

				}
	    		
	            DebugLog.log("refreshFlag: " + refreshFlag);
	            DebugLog.log("xmlString(from cache): " + xmlString.toString());
	            // Reduces to refreshFlag OR an empty cache. A fetch clears refreshFlag, so a later
	            // listing of the same folder can use the cache.
	            if(refreshFlag || (!refreshFlag && xmlString.toString().equals(""))) {
	            	if (mLinkedCurrentFolderPath.size() > 0){
	            		mTaskFileList = ListController.getFolderList(UploadFolderSelectorActivity.this, session, UploadFolderSelectorActivity.this.currentPath, serverRequestFailedHandler, true, null);
	            	}else{
	            		mTaskFileList = ListController.getWritableShareRootFolderList(UploadFolderSelectorActivity.this, session, serverRequestFailedHandler, true, false);
	            	}
	                refreshFlag = false;
	            }else{
	            	mTaskFileList =  CacheParse.parse(xmlString,0, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), session);
	            }
	    	}
	    }
	    
	    /**
	     * Adds the folder named under "addFolder" in currentPath, then runs the listing action so
	     * the new folder appears; a missing or empty name does nothing. The listing runs whether
	     * or not the add succeeded.
	     */
	    private class doAddFolderInCurrentPath implements doBackgroundOperation{
	    	@Override
			public void invoke() {
	    		if (mBundle != null){
	    			String addFolder = mBundle.getString(PARAM_ADD_FOLDER);
	    			if (addFolder != null && !addFolder.equals("")){
		    			// A return value of 4 from addFolder is recorded as PERMISSION_DENIED for
		    			// onPostExecute to report.
		    			if (ListController.addFolder(session, currentPath, addFolder, serverRequestFailedHandler) == 4)
		    				mErrorCode = PERMISSION_DENIED;
		    			mOperationMap.get("doListItemsInCurrentPath").invoke();
	    			}
	    		}
	    	}
	    }
    }
    
    /**
     * Enters the Qsync folder from the root header row by pushing it onto the stack and relisting.
     */
    private OnClickListener QsyncFolderClickEvent = new OnClickListener()
    {
        public void onClick(View v)
        {
    		mLinkedCurrentFolderPath.add(new FolderInfo(mQsyncFolderPath));
    		handlerInit.sendEmptyMessage(0);
        }
    };

    private OnClickListener pathEvent = new OnClickListener()
    {
 
		public void onClick( View v )
        {
		}
    };
    
    
    /**
     * Receives status updates from BackgroundTaskManager and ignores anything that is not an
     * unfinished BackgroundCopyTask. When the state reports copying 2 at 100 percent, it detaches
     * itself, marks the task ended, and logs a folder-sync event with type 9 for each copied path,
     * mapping each remote path to a local one under the stored folder-sync path.
     */
    private StatusUpdateListener mCopyStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask task) {
            if (task != null) {
                if (task instanceof BackgroundCopyTask) {
                    BackgroundCopyTask backgroundCopyTask = (BackgroundCopyTask)task;
                    if( backgroundCopyTask.isEndOfTask() )
                        return ;
                    int pid = backgroundCopyTask.getPid();
                    NasDaemonTaskState clientTask = backgroundCopyTask.getState();
                    String debugStr = String.format("pid:%s, fileName:%s, copying:%s, percent:%s",
                            pid, clientTask.getFilename(),
                            clientTask.getCopying(),
                            clientTask.getPercent());
                    DebugLog.log("CopyStatusListener, " + debugStr);

                    // Detaching before writing the logs and setting setEndOfTask means a later
                    // update for the same task returns at the isEndOfTask check instead of logging
                    // twice.
                    if ( clientTask.getCopying() == 2 &&
                            clientTask.getPercent() == 100 ) {
	                	BackgroundTaskManager.getInstance().setStatusUpdateListener(this, false);
	                	backgroundCopyTask.setEndOfTask(true);
                        SharedPreferences sharedPref = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
	                	String folderSyncPath = sharedPref.getString("folder_sync_folder_path", "");
	                	String serverUniqueId = sharedPref.getString("folder_sync_server_uniqueid", "");
	                	boolean isFolderExist = false;
	                	ArrayList<String> eventFileList = backgroundCopyTask.getFiles();
	                	if(eventFileList != null) {
		                	for (String path: eventFileList) {
		                		boolean isFolder = SyncUtils.isDirectoryByPath(path);
		                		String remotePath = SyncUtils.formatPath(backgroundCopyTask.getDestination(), path);
	                            String localPath = SyncUtils.getFolderSyncLocalDir(remotePath, folderSyncPath);
	                			qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder,
                						9, "", remotePath, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                		        data.setRemoteLogId();
	                			FolderSyncManager.getInstance(mActivity).insertEventLogToDb("mCopyStatusListener",data, serverUniqueId);
	                			if (isFolder) {
	                				isFolderExist = true ;
	                    		}
	                		}
	                	}
	                	// When any copied item is a folder, the thread that delivered the update
	                	// is blocked for 6000 ms before getQsyncLogByCgi is called; an interrupt
	                	// only prints its stack trace and the log request still runs.
	                	if ( isFolderExist ){
	                		
	                		try {
								Thread.sleep(6*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	                		FolderSyncManager.getInstance(mActivity).getQsyncLogByCgi(null, null);
	                	}                		
                	}
                }              	
            }
        }
    };

    /**
     * Same flow as the copy listener, but for BackgroundMoveTask. On completion it shuts down the
     * offline thread pool and logs a type 8 event with the old and new remote paths, only for
     * paths whose source or destination is in a folder-sync directory. A moved folder triggers the
     * same 6000 ms wait and log request.
     */
    private StatusUpdateListener mMoveStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask task) {
            if (task != null) {
                if (task instanceof BackgroundMoveTask) {
                    BackgroundMoveTask backgroundMoveTask = (BackgroundMoveTask)task;
                    if( backgroundMoveTask.isEndOfTask() ){
                        return ;
                    }
                    int pid = backgroundMoveTask.getPid();
                    NasDaemonTaskState clientTask = backgroundMoveTask.getState();
                    QCL_Session session1 = backgroundMoveTask.getSession();
                    QCL_Server server = session1.getServer();
                    String debugStr = String.format("pid:%s, fileName:%s, copying:%s, percent:%s",
                            pid, clientTask.getFilename(),
                            clientTask.getCopying(),
                            clientTask.getPercent());
                    DebugLog.log("MoveStatusListener, " + debugStr);

                    if ( clientTask.getCopying() == 2 &&
                            clientTask.getPercent() == 100 ) {
                        BackgroundTaskManager.getInstance().setStatusUpdateListener(this, false);
                        backgroundMoveTask.setEndOfTask(true);
                        SharedPreferences sharedPref = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                        String serverUniqueId = sharedPref.getString("folder_sync_server_uniqueid", "");
                        boolean isFolderExist = false;
                        ArrayList<String> eventFileList = backgroundMoveTask.getFiles();
                        // The offline thread pool is shut down only when the finished task lists
                        // at least one file.
                        if(eventFileList != null && eventFileList.size() > 0){
                            SyncFileManager.getInstance(mActivity).OfflineThreadPoolShutdown();
                            for (String path: eventFileList) {
                                boolean isFolder = SyncUtils.isDirectoryByPath(path);
                                String remotePath = SyncUtils.formatPath(backgroundMoveTask.getDestination(), path);
                                String oldRemotePath = SyncUtils.formatPath(backgroundMoveTask.getSource(), path);
                                boolean isDestEvent = SyncFileManager.getInstance(mActivity).
                                        shouldHandleLocalEventToRemoteFolderSyncDirectory(session1.getServer(),
                                                SyncUtils.formatPath(backgroundMoveTask.getDestination(), path));
                                boolean isSourceEvent = SyncFileManager.getInstance(mActivity).
                                        shouldHandleLocalEventToRemoteFolderSyncDirectory(session1.getServer(),
                                                SyncUtils.formatPath(backgroundMoveTask.getSource(), path));
                                // A move is logged when either end lies in a folder-sync
                                // directory, so moves into or out of a synced folder are both
                                // recorded.
                                if (isDestEvent || isSourceEvent) {
                                    qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder,
                                            8, oldRemotePath,
                                            remotePath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    data.setRemoteLogId();
                                    FolderSyncManager.getInstance(mActivity).insertEventLogToDb("mMoveStatusListener", data, serverUniqueId);
                                }
                                if (isFolder) {
                                    isFolderExist = true ;
                                }
                            }
                        }

                        if ( isFolderExist ){
                            try {
                                Thread.sleep(6*1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            FolderSyncManager.getInstance(mActivity).getQsyncLogByCgi(null, null);
                        }
                    }
                }
            }
        }
    };

}
