package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filedetail.FileDetailDownloadFile;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.multizone.MultiZoneUtil;
import com.zendavel.qsync.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.zendavel.qsync.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsync.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qsync.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.talraren.filemanager.util.MimeTypes;

/**
 * File list for a NAS: rename, download, share, zip, unzip, transcode and stream actions on single
 * items.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener{

    /**
     * Shows a rename dialog prefilled with the current name; on OK it validates, clears the cached
     * listing and runs the rename in the background.
     */
    private void doRenameFile(String renamePath, QCL_FileItem serverFile){
        AlertDialog.Builder alert = new AlertDialog.Builder( mActivity );

        final EditText et = new EditText( mActivity );
        et.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        et.setSingleLine();
        final String old_item_name = serverFile.getName();
        et.setText(old_item_name);
        alert.setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int whichButton) {
                        String new_item_name = "";
                        new_item_name = et.getText().toString();
                        try {
                            // The leading-character check runs first, so its message wins when a
                            // name fails both checks.
                            if( !CommonFunctions.validateFileNameStartWith( new_item_name ) )
                            {
                                QBU_MessageDialog.show( mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char );
                                return;
                            }else if ( !CommonFunctions.validateFileName( new_item_name ) ){
                                QBU_MessageDialog.show( mActivity, R.string.warning, R.string.str_folder_name_is_empty );
                                return;
                            }

                            // The cached listing is stored under the URL-encoded path, e.g.
                            // "/Public/a b" becomes "%2FPublic%2Fa+b".
                            String cachePath =  mActivity.getCacheDir()+"/"+URLEncoder.encode(renamePath, "UTF-8");
                            CacheParse.deleteCache(cachePath);
                        }catch (UnsupportedEncodingException e){
                            DebugLog.log(e);
                        }
                        // Runs even if encoding failed, so the rename is still sent with only the
                        // cache removal skipped.
                        refreshFlag = true;
                        mNeedRefresh = true;

                        Bundle old_bundle = new Bundle();
                        old_bundle.putString("renamePath", renamePath); //renamePath
                        old_bundle.putString("renameOldFile", old_item_name); //rename old file
                        // The server receives the refined name, not the raw text typed by the
                        // user.
                        old_bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(new_item_name)); //rename new file
                        old_bundle.putString("itemTypes", serverFile.getType()); //item type
                        old_bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath()); //display_path
                        BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), old_bundle);
                        task.execute("doRenamePath");
                        di.dismiss();
                    }
                })

                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

        // The dialog is created before the listener is set so getWindow() is available when focus
        // arrives.
        final AlertDialog renameDialog = alert.create();
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        renameDialog.show();
    }

    /**
     * Queues a download of one item unless CommonResource.checkFile rejects it.
     */
    private void doDownloadFile(QCL_Server server, String targetPath, QCL_FileItem item){
        if(CommonResource.checkFile(mActivity,item)){
            return;
        }
        // The display path always comes from the current folder, even when a search path is used
        // as the target.
        String targetDisplayPath = CommonResource.getCurrentFolderDisplayPath();
        if ((targetPath == null) || targetPath.equals("")) {
            // No target given: use the current folder, unless the item came from a search, whose
            // own folder wins.
            targetPath = new String(CommonResource.getCurrentFolderPath());
            if(item.getSearchPath()!=null && item.getSearchPath().length()>0){
                targetPath = item.getSearchPath();
            }
        }

        item.setTargetPathAndDisplayPath( targetPath, targetDisplayPath );
        item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mActivity, targetPath, session.getServer(),false));
        // Without a transfer manager the download is not queued.
        if(mTransferManager!=null){
            mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile", TransferStatusDefineValue.ActionTodo.DOWNLOAD, server, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
        }
    }

    private void doShareLink(QCL_Server server, String targetPath, QCL_FileItem item, int position){
        // Non-admin users may share links only when the firmware passes the 4.1.0 check.
        if(!session.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
            return;
        }
        Intent it = ShareLinkSettingExActivity.createIntent(mActivity, server, targetPath, item);
        // Converts the adapter position to a child index among visible rows, e.g. position 12 with
        // row 10 first visible gives child 2.
        int mIndex = position - mFileListView.getFirstVisibleItemPosition();
        View v = mFileListView.getChildAt(mIndex);
        ImageView image_view = (ImageView) v.findViewById(R.id.qbu_base_item_graph);
        if(image_view!=null){
            Bitmap bitmap = ((BitmapDrawable) image_view.getDrawable()).getBitmap();
            if(bitmap!=null){
                // The thumbnail is passed through a static setter rather than the intent and must
                // be set before the activity starts.
                ShareLinkSettingExActivity.setFileImageBitmap(bitmap);
            }
        }
        startActivity(it);
    }

    private void doZipFile(QCL_Server server, String targetPath, QCL_FileItem item){
        if(item!=null){
            String zip_filename = item.getName();
            if(zip_filename!=null){
                ArrayList<String> zip_file_dir_list = new ArrayList<String>();
                // The archive content list keeps the full original name, extension included.
                zip_file_dir_list.add(item.getName());
                // Only the last extension is removed: "report.tar.gz" becomes "report.tar",
                // "notes" is unchanged and ".profile" becomes an empty name.
                if(zip_filename.contains(".")){
                    int offset = zip_filename.lastIndexOf(".");
                    zip_filename = zip_filename.substring(0, offset);
                }
                Intent it = new Intent();
                it.setClass(mActivity, ZipSettingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("zip_file_path", targetPath);
                bundle.putString("zip_file_name", zip_filename);
                bundle.putStringArrayList("zip_content_item_list", zip_file_dir_list);
                it.putExtras(bundle);
                it.putExtra("server", server);
                startActivityForResult(it, 4);
            }
        }
    }

    /**
     * Opens the unzip settings for one archive, extracting into its own folder.
     */
    private void doUnZipFile(QCL_Server server, String targetPath, String targetDisplayPath, QCL_FileItem item){
        if(item!=null){
            ArrayList<String> sourceFileList = new ArrayList<String>();
            sourceFileList.add(item.getName());
            Intent it = new Intent();
            it.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("unzip_file_dest_path", targetPath);
            bundle.putString("unzip_file_dest_path_for_display", targetDisplayPath);
            bundle.putString("unzip_file_full_path_name", targetPath+"/"+item.getName());
            if(item.getSearchPath()!=null && item.getSearchPath().length()>0){
                targetPath = item.getSearchPath();
            }
            // For a search result these puts replace the two values stored above with the item's
            // search path, since a Bundle keeps only the last value per key; the display path is
            // not updated.
            bundle.putString("unzip_file_dest_path", targetPath);
            bundle.putString("unzip_file_full_path_name", targetPath+"/"+item.getName());
            bundle.putStringArrayList("unzip_content_item_list", sourceFileList);
            it.putExtras(bundle);
            it.putExtra("server", server);
            startActivityForResult(it, 4);
        }
    }

    private void doOpenInFile(QCL_Server server, QCL_FileItem item){
        FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
        fileDetailDownloadFile.startDownloadFile(session, item, 4);
    }

    private void doStreamIn(QCL_FileItem item) {
        String itemtype = item.getType();
        if (itemtype.equals(CommonResource.AUDIO_TYPE)){
            // Audio is streamed only on API levels above 10 or when the session is not over https.
            if (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://")) {
                streamAudioWithOtherApps();
            }
        }else if (itemtype.equals(CommonResource.VIDEO_TYPE)){
            if (item.getPath().contains("http://")) {
                try {
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, item);
                }catch (Exception e ){
                    DebugLog.log(e);
                    if(e.getMessage().contains("No Activity found to handle Intent")){
                        Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                    }
                    DebugLog.logE("error: "+ e.getMessage());
                }
            }
        }
    }

    private void doAddToTranscodeQueue(QCL_Server server, String targetPath, QCL_FileItem item) {
        //video transcode
        if( session != null && QCL_FirmwareParserUtil.validNASFWversion( "4.0.2", session.getFirmwareVersion() ) ){
            startActivityForResult(  VideoTranscodeSettingsActivity.createIntent( mActivity, server, session, targetPath, item ),
                    3);
        }else{
            BackgroundVideoTranscodeTask bvtt = new BackgroundVideoTranscodeTask( mActivity, session, 3, targetPath, item.getName() );
            bvtt.execute();
        }
    }

    private void doRemoveFromTranscodeQueue(String targetPath, QCL_FileItem item) {
        //video transcode, remove
        BackgroundVideoTranscodeTask bvtt = new BackgroundVideoTranscodeTask( mActivity, session, 5, targetPath, item.getName() );
        bvtt.execute();
    }


    private void doFromNASToAirPlay(QCL_Server server, QCL_FileItem item) {
        ArrayList<QCL_FileItem> mmFileList = new ArrayList<QCL_FileItem>();
        mmFileList.add(item);
        Intent it = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "Airplay");
        it.putExtras(bundle);
        it.putExtra("server", server);
        // The file list goes through a static setter, not the intent, and must be set before
        // startActivity.
        MultiMediaDeviceActivity.setFileList(mmFileList);
        startActivity(it);
    }

    private void doFromNASToDLNA(QCL_Server server, QCL_FileItem item) {
        ArrayList<QCL_FileItem> mmFileList = new ArrayList<QCL_FileItem>();
        mmFileList.add(item);
        Intent it = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "DLNA");
        it.putExtras(bundle);
        it.putExtra("server", server);
        // The file list goes through a static setter, not the intent, and must be set before
        // startActivity.
        MultiMediaDeviceActivity.setFileList(mmFileList);
        startActivity(it);
    }

    private void doStreamingTo(QCL_Server server, QCL_FileItem item) {
        String itemtype = item.getType();
        String isStreamType = "";
        if (itemtype.equals(CommonResource.AUDIO_TYPE)) {
            isStreamType = "audio";
        } else if (itemtype.equals(CommonResource.PHOTO_TYPE)) {
            isStreamType = "photo";
        } else {
            isStreamType = "video";
        }
        // The shared selection is reused and holds exactly this one item.
        selectMediaItem.clear();
        selectMediaItem.add(item);

        MultiZoneUtil.showDMCListDlg(mActivity,session,((IServer)mActivity).getServer(), isStreamType, false,selectMediaItem, 0);
    }

    public void onEvent(QCL_MessageEvent event){
        if( event.message != null )
        {
            switch( event.message.what )
            {
                // Only message 6 is handled; it returns the list to single-pick mode.
                case 6:
                    resetToSinglePickMode();
            }
        }
    }

    private Handler mGetDMCListProgressHandler;
    private MimeTypes mMimeTypes;
    /**
     * Shows a waiting dialog, loads render devices on a worker thread, then hands the result to
     * showDMClistHandler.
     */
    private void showDMCListDlg(final String itemTypes, final boolean isMulitDevice){
        mCancelClickItemGetDMCListProcess = false;
        String msg = mActivity.getResources().getString(R.string.connecting);

        mGetDMCListProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), msg, false, new GetDMCListProgressDlgOnKeyListener());
        mGetDMCListProgressHandler.sendEmptyMessage(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(session==null) {
                    currentFile = null;
                    return;
                }
                // The shared device list is emptied before the fetch, so it holds only the latest
                // result, or nothing after a cancel.
                mRenderDeviceList.clear();
                ArrayList<QCL_RenderDeviceInfo> list = ListController.getDmcRenderlist(session,itemTypes);
                // A cancel from the key listener is only seen here, after the fetch has returned;
                // the flag is reset, currentFile cleared and the fetched list is not copied.
                if (mCancelClickItemGetDMCListProcess) {
                    mCancelClickItemGetDMCListProcess = false;
                    currentFile = null;
                    return;
                }
                // The waiting dialog is sent 2 only after the lookup returns and was not
                // cancelled.
                if (mGetDMCListProgressHandler != null) { mGetDMCListProgressHandler.sendEmptyMessage(2);}
                if (list.size() > 0) {
                    mRenderDeviceList.addAll(list);
                }
                Message msg = Message.obtain();
                if (msg == null) {
                    return;
                }
                // The receiving handler gets 1 in arg1 for multi-device mode, 0 otherwise, and the
                // item type in obj.
                msg.arg1 = isMulitDevice ? 1:0;
                msg.obj =itemTypes;
                showDMClistHandler.sendMessage(msg);
            }
        }).start();
    }

    public Handler showDMClistHandler;

    public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Any key on the waiting dialog marks the device lookup as cancelled; returning false
            // leaves the key to the dialog's normal handling.
            mCancelClickItemGetDMCListProcess = true;
            return false;
        }

    }

    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
    {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Any key on the cast waiting dialog cancels the cast step and drops the selected
            // file.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }

    }

    private QCL_FileItem currentFile;
    private Handler mCastProgressHandler;
    private void showWaitCastProcessDlg(String imageType)
    {
        mSelectItemType = imageType;
        mCancelClickItemCastProcess = false;
        String msg = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), msg, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }

    private boolean mCancelClickItemCastProcess;
    private boolean mCancelClickItemGetDMCListProcess;
    private String mSelectItemType;

    private ArrayList<QCL_FileItem> selectMediaItem = new ArrayList<QCL_FileItem>();
    private ChromeCastManager mCastManager = null;
    private boolean mNeedRefresh = false;
    private boolean refreshFlag = false;
    private TransferManager mTransferManager = null;

    private void doShareTeamFolder(QCL_Server server, String targetPath, QCL_FileItem item) {
        if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())){
            doIsShareFolderCanBeShared(item);
        }else{
            doGetShareFolderInfoOperation(item);
        }
    }

    private void streamAudioWithOtherApps()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Works on currentFile, not on an argument, so currentFile must be set first;
        // "func=download" in the URL becomes "func=get_viewer".
        String remoteURI = currentFile.getPath().replace("func=download", "func=get_viewer");
        currentFile.setHttpPath(remoteURI);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);
        ConfigDebugToast.show( mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG );
        intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(intent,1);
    }

    @Override
    public void onFileInfoClick(boolean isDir, final int position, final QCL_FileItem item, Drawable drawable, QCL_Server cur_server, QCL_Session cur_session) {
        ((NasFileListHD) mActivity).notifyFileInfoClick( getFragmentUniqueID(),  isDir, position, item, drawable, cur_server, cur_session,3);
    }

    private void stopLoadingThumbnail(){
        // Only ToGo box sessions stop thumbnail loading; the flag is never cleared here.
        if(session!= null && session.isToGoBox()){
            stopLoadingThumb = true;
        }
    }

    private EjectBroadcast ejectBroadcast;
    private void registerEjectBroadcastEvent()
    {
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Only admin sessions on a ToGo box listen for storage ejects; registration runs
                // on a worker thread.
                if(session!=null && session.isToGoBox() && session.isAdmin())
                {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("eject_storage");
                    getActivity().registerReceiver(ejectBroadcast,filter);
                }
            }
        });
        thread.start();
    }
    private void unregisterEjectBroadcastEvent()
    {
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Must use the same condition as registration; unregistering a receiver that was
                // never registered throws IllegalArgumentException.
                if(session!= null && session.isToGoBox() && session.isAdmin())
                {
                    getActivity().unregisterReceiver(ejectBroadcast);
                }
            }
        });
        thread.start();
    }

    private void gotoPhotoPlayer() {
        // Nothing to play without a selected file.
        if(currentFile==null){
            return;
        }
        Intent photoPlayerIntent = new Intent();
        photoPlayerIntent.putExtra("server",  ((IServer) mActivity).getServer() );
        photoPlayerIntent.putExtra("session",  session);
        photoPlayerIntent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(photoPlayerIntent);
    }

    private void gotoAudioPlayer() {
        if(currentFile==null){
            return;
        }
        String configName = "";
        QCL_Server server = ((IServer) mActivity).getServer();
        // The config name comes from the activity's server first, then the session's server, else
        // stays empty.
        if(server!=null){
            configName = server.getUniqueID();
        }else if(session!=null && session.getServer()!=null){
            configName = session.getServer().getUniqueID();
        }
        // If the same track is already loaded, the existing player is brought to the front without
        // building a new playlist.
        if(mAudioPlayerManager != null && mAudioPlayerManager.iSamesAudio(currentFile)){
            Intent audioPlayerIntent = new Intent( mActivity, AudioPlayerActivity.class );
            audioPlayerIntent.putExtra("server",  server );
            audioPlayerIntent.putExtra("session",  session);
            audioPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            audioPlayerIntent.putExtra("issameaudio", true);
            startActivity( audioPlayerIntent );
        }else{
            // The playlist holds every audio item in the current list and starts at currentFile.
            ArrayList<QCL_FileItem> audio_array_list = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audio_array_list,currentFile);
            if(mAudioPlayerManager != null){
                mAudioPlayerManager.playbackSongList(audio_array_list, currentFile, mCastManager.isApplicationConnected(), configName, 3);
            }
            Intent audioPlayerIntent = new Intent();
            audioPlayerIntent.setClass( mActivity, AudioPlayerActivity.class );
            audioPlayerIntent.putExtra("server",  server);
            audioPlayerIntent.putExtra("session",  session);
            audioPlayerIntent.putExtra("issameaudio", false);
            startActivity( audioPlayerIntent );
        }

    }

    private boolean stopLoadingThumb;
}
