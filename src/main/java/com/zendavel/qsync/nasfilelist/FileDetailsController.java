/*
 * Fills a details panel for one file or folder item and turns taps on its action buttons into
 * broadcast commands. build copies the caller's context, view, item, server, session and type into
 * a new controller. init then lays out the shared header (icon, name, date, path) and runs either
 * the folder or the file branch. Each branch first applies a default button set, then shows or
 * hides more by session presence, ToGoBox and admin flags, firmware checks and finally the type
 * constant. Folders also get a worker thread that computes their size and posts text back through
 * a main-looper Handler; onPause, onResume and release stop or restart it.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.File;

/**
 * Registered as the click listener on the buttons each branch wires up, so one onClick serves both
 * the file panel and the folder panel.
 */
public class FileDetailsController implements View.OnClickListener{


    /**
     * Used for resources, the offline database, SyncFileManager, the broadcast and the main looper
     * of the size worker's Handler.
     */
    private Context mContext = null;

    /**
     * Passed to BaseFileListFragment.getFileDetailCommandIntentFilter to build the action of every
     * command broadcast.
     */
    private String mIntentFilter = null;
    /**
     * Root of every findViewById lookup; it must hold both the folder and the file containers and
     * all ids in the two menu arrays that the branches touch directly.
     */
    private View mContainerView = null;
    /**
     * Chooses the folder or file branch in init, and limits release, onPause and onResume to
     * folder panels, the only ones that start a size worker.
     */
    private boolean mIsFolder = false;
    /**
     * Item position sent back unchanged in each command broadcast so the receiver can find the
     * item.
     */
    private int mPosition = 0;
    /**
     * The item shown; the folder size worker writes its computed size back into it with setSize.
     */
    private QCL_FileItem mFileItem = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;

    /**
     * Parent path handed to the size computation, set in initLayout: the search path when it is
     * non-empty, otherwise the target path.
     */
    private String mFilePath = null;

    /**
     * Current size worker, or null when none has been started or the last one was stopped.
     */
    private Thread mComputeSizeThread = null;


    //Type
    private int mType = 0;

    /**
     * Type codes stored in mType; the last pass of each branch hides buttons by this value, and
     * TYPE_DOWNLOAD_FOLDER also decides rename and delete in the file branch without a session.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_DOWNLOAD_FOLDER = 1;
    public static final int TYPE_OFFLINE_BROWSING = 2;
    public static final int TYPE_NAS_FILE_LIST = 3;
    public static final int TYPE_FOLDER_SYNC = 4;


    /**
     * Shared instance created lazily by getInstance.
     */
    private static FileDetailsController sInstance = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards; its
     * fields stay at their defaults because build fills a separate controller instead of this one.
     */
    public static FileDetailsController getInstance() {
        if(sInstance == null ) {
            sInstance = new FileDetailsController();
        }
        return sInstance;
    }


    /**
     * Only folder panels start a size worker, so for files there is nothing to stop.
     */
    public void release(){
        if(mIsFolder){
            stopComputeSizeThread();
        }
    }


    /**
     * Returns null when containerView or fileItem is null, so callers must check the result. The
     * receiver is not changed; the arguments go into a new controller, and itemDrawable is used
     * only for the header icon, never stored.
     */
    public FileDetailsController build(Context context, String intentFilter, View containerView, boolean isFolder, int position, QCL_FileItem fileItem, Drawable itemDrawable, QCL_Server selServer, QCL_Session session, int type){

        if(containerView == null || fileItem == null)
            return null;

        FileDetailsController controller = new FileDetailsController();
        controller.mContext = context;
        controller.mIntentFilter = intentFilter;
        controller.mContainerView = containerView;
        controller.mIsFolder = isFolder;
        controller.mPosition = position;
        controller.mFileItem = fileItem;
        controller.mSelServer = selServer;
        controller.mSession = session;
        controller.mType = type;

        // init runs only after every field is assigned, because the layout code reads mFileItem,
        // mSession, mType and mContainerView.
        controller.init(itemDrawable);
        return controller;
    }

    /**
     * Header layout comes first; the branch methods then set button visibility, and later
     * assignments in them override earlier ones.
     */
    private void init(Drawable itemDrawable){
        initLayout(itemDrawable);
        if(mIsFolder){
            initFolderDetails();
        }else{
            initFileDetails();
        }
    }

    private void initLayout(Drawable itemDrawable){

        // Shows exactly one of the two containers, so a single layout serves files and folders.
        mContainerView.findViewById(R.id.folder_detail_items_container).setVisibility(mIsFolder ? View.VISIBLE : View.GONE);
        mContainerView.findViewById(R.id.file_detail_items_container).setVisibility(mIsFolder ? View.GONE : View.VISIBLE);

        // Icon choice order: a drawable supplied by the caller wins, then the folder icon for
        // folders, then a large icon picked from the file item.
        if (itemDrawable != null) {
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageDrawable(itemDrawable);
        } else if (mIsFolder) {
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.ICON_FOLDER);
        } else {
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.iconLargefilter(mFileItem));
        }

        ((TextView)mContainerView.findViewById(R.id.file_name_text)).setText( mFileItem.getName());
        ((TextView)mContainerView.findViewById(R.id.modify_date_text)).setText(QCL_HelperUtil.transferTimeFormat(mFileItem.getTime()));

        // Example: with a target path of "/Public/" and a search path of "/Public/docs/",
        // mFilePath becomes "/Public/docs/"; with an empty or null search path it stays
        // "/Public/".
        mFilePath = mFileItem.getTargetPath();
        if (mFileItem.getSearchPath() != null && mFileItem.getSearchPath().length() > 0) {
            mFilePath = mFileItem.getSearchPath();
        }
        // The display path is shown when SyncUtils.isStringNotEmpty accepts it; otherwise the
        // target path passed through SyncUtils.ReplaceQsync is shown instead.
        String path = mFileItem.getDisplayPath();
        if (!SyncUtils.isStringNotEmpty(path)) {
            path = SyncUtils.ReplaceQsync(mFileItem.getTargetPath());
        }
        ((TextView)mContainerView.findViewById(R.id.textView_Path)).setText(path);

    }


    /**
     * Builds the folder panel in passes: a default pass over the menu ids, a session and firmware
     * pass, the offline switch state, a type pass, and finally the size worker.
     */
    private void initFolderDetails(){
        String path = mFileItem.getTargetPath();

        // Default pass: ids missing from the layout are skipped; every remaining button except the
        // two handled below is made visible and gets this click listener.
        for (int i = 0; i < FolderDetailsMenuItemIds.length; i++) {
            View itemView = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
            if (itemView == null) {
                continue;
            }
            // The download button is always hidden in the folder panel and never gets a listener.
            if (FolderDetailsMenuItemIds[i] == R.id.folder_downloadButton) {
                itemView.setVisibility(View.GONE);
                continue;
            }
            // Team folder sharing is only offered inside the Qsync folder
            if (FolderDetailsMenuItemIds[i] == R.id.folder_shareTeamFolderButton
                    && (path == null || !path.startsWith("/home/.Qsync"))) {
                itemView.setVisibility(View.GONE);
                continue;
            }
            itemView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);
        }

        // Without a session only open, delete and rename stay visible; they keep the listener from
        // the default pass.
        if( mSession == null ){


            for (int j = 0; j < FolderDetailsMenuItemIds.length; j++) {
                View itemView = mContainerView.findViewById(FolderDetailsMenuItemIds[j]);
                if (itemView == null) {
                    continue;
                }
                switch (FolderDetailsMenuItemIds[j]) {
                    case R.id.folder_openButton:
                    case R.id.folder_deleteButton:
                    case R.id.folder_renameButton:
                        itemView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        itemView.setVisibility(View.GONE);
                        break;
                }
            }


        }else if (mSession.isToGoBox()) {
            // A ToGoBox session hides zip and share link; the other buttons keep their
            // default-pass visibility.
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
        } else if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
            // When the firmware check against "4.0.0" passes, admins see share link and other
            // users see it only if the "4.1.0" check also passes; zip keeps its default
            // visibility.
            if(mSession.isAdmin()){
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
            }else{
                if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())){
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
                }else{
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                }
            }

        } else {
            // Firmware that fails the "4.0.0" check gets neither zip nor share link.
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
        }
        // The switch text is the same in both cases; only the checked state reflects whether the
        // offline database holds this folder.
        SwitchCompat btn = (SwitchCompat) mContainerView
                .findViewById(R.id.folder_offlineBrowsingButton);
        boolean isexist = isOfflineBrowsingFile(mContext, mFileItem, mSelServer);

        if (isexist) {
            btn.setText(R.string.make_available_offline);
            btn.setChecked(true);
        } else {
            btn.setText(R.string.make_available_offline);
            btn.setChecked(false);
        }
        // Runs after the checked state is set and may still hide the switch for mobile-upload
        // paths, "@Recycle" or folder-sync panels.
        setOfflineBrowsingButton(R.id.folder_offlineBrowsingButton);

        // Type pass, applied after the session rules so its hides win; the NAS list shows all
        // three button groups.
        if(mType == TYPE_NAS_FILE_LIST){
            mContainerView.findViewById(R.id.folder_general_setting_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.folder_more_group).setVisibility(View.VISIBLE);
        }else if(mType == TYPE_OFFLINE_BROWSING){
            // Offline browsing drops the share group and every sharing or zip action.
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.GONE);

            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_shareTeamFolderButton).setVisibility(View.GONE);


            // When SyncFileManager reports no logged-in server, rename, copy and move are hidden.
            if (!SyncFileManager.getInstance(mContext).isLoginServer()) {
                mContainerView.findViewById(R.id.folder_renameButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_copyButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_moveButton).setVisibility(View.GONE);
            }

            // These lines run after the login check, so they decide the final visibility of
            // rename, copy, move, delete, the switch and the more group: all visible when the
            // folder is in the offline database, all hidden when it is not.
            mContainerView.findViewById(R.id.folder_more_group).setVisibility(isexist ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_offlineBrowsingButton).setVisibility(isexist ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_renameButton).setVisibility(isexist ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_copyButton).setVisibility(isexist ? View.VISIBLE :View.GONE);
            mContainerView.findViewById(R.id.folder_moveButton).setVisibility(isexist ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_deleteButton).setVisibility(isexist ? View.VISIBLE : View.GONE);
        }else if (mType == TYPE_FOLDER_SYNC){
            // Folder-sync panels hide the share group, copy, share link, zip and team-folder
            // share.
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_copyButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_shareTeamFolderButton).setVisibility(View.GONE);
        }
        // Started last so the size text is set after the rest of the panel is ready.
        startComputeSizeThread();
    }


    /**
     * Hides the offline switch for paths under "/home/.Qsync/Mobile/" and for folder-sync panels.
     * Example: a file whose target path is "/home/.Qsync/Mobile/cam/" hides the switch; one under
     * "/Public/" keeps it visible unless the type is TYPE_FOLDER_SYNC.
     */
    private void setOfflineBrowsingButton( int btnId) {
        QCL_FileItem fileItem = mFileItem;

        String filePath = "";

        boolean hide = false;
        if(mIsFolder){
            // Folders are checked by their own full path, the parent target path joined with the
            // name and passed through SyncUtils.formatDir; files are checked by their parent
            // target path.
            filePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName() );
            // A folder named "@Recycle" also loses the switch, whatever its path.
            hide = filePath.startsWith("/home/.Qsync/Mobile/") || fileItem.getName().equals("@Recycle") || mType == TYPE_FOLDER_SYNC;
        }else{
            filePath = fileItem.getTargetPath() ;
            hide = filePath.startsWith("/home/.Qsync/Mobile/") || mType == TYPE_FOLDER_SYNC;
        }


        if (hide) {
            mContainerView.findViewById(btnId).setVisibility(View.GONE);
        } else {
            mContainerView.findViewById(btnId).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Any previous worker is stopped first so at most one reference is held. The worker posts
     * "calculating" text, computes the size off the main thread, then posts either the formatted
     * size or an empty string, each through a Handler on the main looper, since views may only be
     * touched on the UI thread.
     */
    private void startComputeSizeThread(){
        stopComputeSizeThread();
        mComputeSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Handler h = new Handler(mContext.getMainLooper());
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText(R.string.str_calculating);
                    }
                });
                String fileSize = null;
                if(mSession != null){
                    // With a session the size is obtained from ListController.getFolderSize using
                    // the parent path and folder name.
                    fileSize = ListController.getFolderSize(mSession, mFilePath, mFileItem.getName(), null);
                }else{
                    // With no session the size is the total length of the files under the local
                    // folder, which is 0 for a path that does not exist.
                    fileSize = String.valueOf(computeLocalFolderSize(new File(mFilePath, mFileItem.getName())));
                }
                // Example: "2048" is stored back on the item, parsed to 2048, formatted by
                // QCL_FileSizeConvert and posted to the size text.
                if (fileSize != null && fileSize.length() > 0) {
                    mFileItem.setSize(fileSize);
                    final long fSize = Long.valueOf(fileSize);
                    // A negative parsed size is not shown; the code falls through to clearing the
                    // text.
                    if(fSize >= 0){
                        final String uiString = QCL_FileSizeConvert.convertToStringRepresentation(mContext, fSize).toString();
                        h.post(new Runnable() {

                            @Override
                            public void run() {
                                ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText(uiString );
                            }
                        });
                        // Returning here skips the clearing post below, so a valid size is not
                        // overwritten.
                        return;
                    }
                }
                // Reached for a null, empty or negative size, leaving the size text empty instead
                // of "calculating".
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText("");
                    }
                });
            }
        });

        mComputeSizeThread.start();
    }

    /**
     * Sums the lengths of all regular files under a path by recursion. Example: a folder with
     * files of 100 and 250 bytes and a subfolder holding one 50-byte file gives 400.
     */
    private static long computeLocalFolderSize(File file){
        if(file.isFile()){
            return file.length();
        }
        long size = 0;
        // listFiles returns null for something that is neither a file nor a readable directory,
        // which adds 0 instead of failing.
        File[] children = file.listFiles();
        if(children != null){
            for(File child : children){
                size += computeLocalFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Interrupts a worker that is still running and not already interrupted, then drops the
     * reference so the next start creates a fresh thread; it does not wait for the worker to end.
     */
    private void stopComputeSizeThread(){
        if(mComputeSizeThread != null ) {
            if(mComputeSizeThread.isAlive() && !mComputeSizeThread.isInterrupted()){
                mComputeSizeThread.interrupt();
            }
            mComputeSizeThread = null;
        }
    }

    /**
     * Restarts the size worker only for folder panels with a session whose firmware passes the
     * "4.0.0" check; local folders and older firmware are not recomputed on resume.
     */
    public void onResume(){
        if(!mIsFolder)
            return;
        if(mSession != null){
            if ( QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion()) ) {
                startComputeSizeThread();
            }
        }
    }

    /**
     * Stops the folder size worker while the panel is paused; file panels have none.
     */
    public void onPause(){
        if(!mIsFolder)
            return;
        stopComputeSizeThread();
    }

    /**
     * Builds the file panel in the same passes as the folder branch, plus rules by file type,
     * archive extension, transcode state and focus order.
     */
    private void initFileDetails(){
        // The download destination is set on the item only when a session exists.
        if (mSession != null) {
            mFileItem.setDownloadDestPath( CommonResource.getDownloadDestFolderPath(
                    mContext,
                    mFileItem.getTargetPath(),
                    mSelServer,
                    true));
        }

        // A size that SyncUtils.isStringNotEmpty rejects is shown as 0; otherwise the string is
        // parsed as a byte count and formatted.
        long fileSize = 0;
        if(SyncUtils.isStringNotEmpty(mFileItem.getSize())){
            fileSize = Long.parseLong(mFileItem.getSize());
        }
        final String uiString = QCL_FileSizeConvert.convertToStringRepresentation(mContext, fileSize).toString();
        ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText(uiString);


        // Default pass: streaming, download, open-in and transcode actions start hidden and the
        // rest visible; every button found in the layout gets this click listener, hidden or not.
        for (int i = 0; i < FileDetailsMenuItemIds.length; i++) {
            View itemView = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
            if (itemView == null) {
                continue;
            }
            switch (FileDetailsMenuItemIds[i]) {
                case R.id.file_downloadButton:
                case R.id.file_streaminButton:
                case R.id.file_openinButton:
                case R.id.file_airplayFromNasButton:
                case R.id.file_dlnaFromNasButton:
                case R.id.file_streamingToButton:
                case R.id.file_addTranscodeButton:
                case R.id.file_removeTranscodeButton:
                    itemView.setVisibility(View.GONE);
                    break;
                default:
                    itemView.setVisibility(View.VISIBLE);
                    break;
            }
            itemView.setOnClickListener(this);
        }

        // Without a session only open and share file are always shown; delete and rename need
        // TYPE_DOWNLOAD_FOLDER, the offline switch needs TYPE_OFFLINE_BROWSING, and all other
        // buttons are hidden.
        if( mSession == null ){
            for (int i = 0; i < FileDetailsMenuItemIds.length; i++) {
                View itemView = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
                if (itemView == null) {
                    continue;
                }
                switch (FileDetailsMenuItemIds[i]) {
                    case R.id.file_openButton:
                    case R.id.file_sharefileButton:
                        itemView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.file_deleteButton:
                    case R.id.file_renameButton:
                        if(mType == TYPE_DOWNLOAD_FOLDER)
                            itemView.setVisibility(View.VISIBLE);
                        else
                            itemView.setVisibility(View.GONE);
                        break;
                    case R.id.file_offlineBrowsingButton:
                        if(mType  == TYPE_OFFLINE_BROWSING)
                            itemView.setVisibility(View.VISIBLE);
                        else
                            itemView.setVisibility(View.GONE);
                        break;
                    default:
                        itemView.setVisibility(View.GONE);
                        break;
                }
            }
        }else{
            // With a session, share link is shown for admins, or for other users when the firmware
            // passes the "4.1.0" check.
            if(mSession.isAdmin()){
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            }else{
                if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())){
                    mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                }else{
                    if(mSession.isAdmin()){
                        mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                    }else{
                        mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                    }
                }
            }
        }
        // For a file whose large icon is the unknown type, open is hidden and open-in becomes its
        // own upward focus target; otherwise focus moves up from open-in to open.
        if(MultiIconUtil.iconLargefilter(mFileItem) == R.drawable.qbu_ic_filetype_unknow){
            mContainerView.findViewById(R.id.file_openButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_openinButton).setNextFocusUpId(R.id.file_openinButton);
        }else{
            mContainerView.findViewById(R.id.file_openinButton).setNextFocusUpId(R.id.file_openButton);
        }
        // Audio, photo and video files with a session get one streaming choice: the streaming-to
        // button when the "4.2.0" check passes, otherwise the AirPlay and DLNA buttons.
        String filetype=mFileItem.getType();
        if((filetype.equals(CommonResource.AUDIO_TYPE) || filetype.equals(CommonResource.PHOTO_TYPE) ||
                filetype.equals(CommonResource.VIDEO_TYPE) )&& mSession != null ){
            if ( QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion()) ){
                mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.VISIBLE);
            }else{
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.VISIBLE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.VISIBLE);
            }
        }

        // Share now is offered for photos only.
        if(filetype.equals(CommonResource.PHOTO_TYPE)){
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.VISIBLE);
        }else{
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.GONE);
        }

        if( mSession != null ) {
            // A ToGoBox session hides sharing, streaming, archive and transcode actions, and makes
            // delete its own downward focus target since nothing below it is shown.
            if (mSession.isToGoBox()) {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
            }else{
                // Unzip appears only when the file extension is a key in
                // CommonResource.ARCHIVE_TYPE_LIST.
                if (CommonResource.ARCHIVE_TYPE_LIST.get(mFileItem.getExtention()) != null) {
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.VISIBLE);
                } else {
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                }

                // Past the "4.0.0" check, transcode actions apply only to video files for admins,
                // and paths containing "@Transcode" are treated like the non-video case; the focus
                // settings keep keyboard navigation from moving onto buttons that are hidden.
                if ( QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {

                    if( !mSession.isAdmin() || !filetype.equals(CommonResource.VIDEO_TYPE) ){
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                    }else{
                        if(!mFileItem.getTargetPath().contains("@Transcode")){
                            mContainerView.findViewById(R.id.file_removeTranscodeButton).setNextFocusDownId(R.id.file_removeTranscodeButton);
                            // In this case focus moves down from delete to add-transcode, and
                            // remove-transcode is its own downward target.
                            mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_addTranscodeButton);
                        }else{
                            mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                            mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                            mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                        }
                    }

                }else{
                    // Firmware that fails the "4.0.0" check hides transcode actions and zip, and
                    // delete ends the focus chain.
                    mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                }
            }
        }
        // As in the folder panel, only the checked state differs; setOfflineBrowsingButton below
        // may still hide the switch.
        SwitchCompat btn = (SwitchCompat) mContainerView.findViewById(R.id.file_offlineBrowsingButton);
        if (isOfflineBrowsingFile(mContext, mFileItem, mSelServer)) {
            btn.setText(R.string.make_available_offline);
            btn.setChecked(true);
        } else {
            btn.setText(R.string.make_available_offline);
            btn.setChecked(false);
        }
        setOfflineBrowsingButton(R.id.file_offlineBrowsingButton);

        // Type pass, applied after the session and file-type rules so its hides override them.
        if(mType == TYPE_NAS_FILE_LIST){
            mContainerView.findViewById(R.id.file_general_setting_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.file_share_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.file_more_group).setVisibility(View.VISIBLE);
        }else if(mType == TYPE_OFFLINE_BROWSING){
            // Offline browsing drops streaming, transcode, sharing and archive actions.
            mContainerView.findViewById(R.id.file_streaminButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);

            // When SyncFileManager reports no logged-in server, rename, copy and move are hidden.
            if (!SyncFileManager.getInstance(mContext).isLoginServer()) {
                mContainerView.findViewById(R.id.file_renameButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_copyButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_moveButton).setVisibility(View.GONE);
            }
        }else if (mType == TYPE_FOLDER_SYNC){
            // Folder-sync panels hide the share and more groups along with share link, copy and
            // zip.
            mContainerView.findViewById(R.id.file_share_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_more_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_copyButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_moveButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null item. Without a server the unique id, NAS uid and NAS user id are
     * all empty strings; when both uid values are empty, a local item counts as offline without a
     * database query. Otherwise the offline database is queried by server ids plus a path and name
     * key.
     */
    public static boolean isOfflineBrowsingFile(Context context, QCL_FileItem fileItem, QCL_Server selServer) {
        if (fileItem == null) {
            return false;
        }
        // A new database manager is created on every call; it is used only for the final query.
        QCL_OfflineFileInfoDatabaseManager dbManager = new QCL_OfflineFileInfoDatabaseManager(context);

        String uniqueID = "";
        String uid = "";
        String nasUserId = "";
        if(selServer != null){

            uniqueID=selServer.getUniqueID();
            uid = selServer.getNASUid();
            nasUserId = selServer.getNasUserId();
        }

        if (uid.equals("") && nasUserId.equals("")) {
            if(fileItem.isLocalFile()) {
                return true;
            }
        }
        String filePath = "";
        String fileName = "";
        // Folders are keyed by their formatted full path with an empty name, files by their parent
        // target path plus their name, so the two kinds never share a key shape.
        if ( CommonResource.isFolderType(fileItem.getType()) ) {
            filePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName() );
            fileName = "";
        } else {
            filePath = fileItem.getTargetPath();
            fileName = fileItem.getName();
        }
        return dbManager.queryFileExist(uniqueID,uid, nasUserId, filePath, fileName);

    }



    /**
     * Iteration order of the folder branch's default and no-session passes; ids not found in the
     * layout are skipped by those passes.
     */
    protected static int [] FolderDetailsMenuItemIds = new int[] {
            R.id.folder_offlineBrowsingButton,
            R.id.folder_openButton,
            R.id.folder_renameButton,
            R.id.folder_copyButton,
            R.id.folder_moveButton,
            R.id.folder_deleteButton,
            R.id.folder_zipButton,
            R.id.folder_downloadButton,
            R.id.folder_sharelinkButton,
            R.id.folder_shareTeamFolderButton
    };


    /**
     * Iteration order of the file branch's default and no-session passes; ids not found in the
     * layout are skipped.
     */
    protected  static int [] FileDetailsMenuItemIds =  new int[] {
            R.id.file_offlineBrowsingButton,
            R.id.file_openButton,
            R.id.file_openinButton,
            R.id.file_streaminButton,
            R.id.file_downloadButton,
            R.id.file_airplayFromNasButton,
            R.id.file_dlnaFromNasButton,
            R.id.file_streamingToButton,
            R.id.file_sharelinkButton,
            R.id.file_sharenowButton,
            R.id.file_sharefileButton,
            R.id.file_zipButton,
            R.id.file_unzipButton,
            R.id.file_renameButton,
            R.id.file_copyButton,
            R.id.file_moveButton,
            R.id.file_deleteButton,
            R.id.file_addTranscodeButton,
            R.id.file_removeTranscodeButton,
    };

    /**
     * Maps each button id to a command code, with matching file and folder buttons sharing a code
     * except for the offline switch, which has a separate folder command. Any other id returns
     * without broadcasting.
     */
    @Override
    public void onClick(View v) {

        // Never sent as 0, because the default case returns before the broadcast.
        int command = 0;

        switch(v.getId()){
            case R.id.file_openButton:
            case R.id.folder_openButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_OPEN;
                break;
            case R.id.file_sharelinkButton:
            case R.id.folder_sharelinkButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_SHARE_LINK;
                break;
            case R.id.file_sharefileButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_SHARE_FILE;
                break;
            case R.id.file_downloadButton:
            case R.id.folder_downloadButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_DOWNLOAD;
                break;
            case R.id.file_openinButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_OPEN_IN;
                break;
            case R.id.file_renameButton:
            case R.id.folder_renameButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_RENAME;
                break;
            case R.id.file_copyButton:
            case R.id.folder_copyButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_COPY;
                break;
            case R.id.file_moveButton:
            case R.id.folder_moveButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_MOVE;
                break;
            case R.id.file_deleteButton:
            case R.id.folder_deleteButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_DELETE;
                break;
            case R.id.file_streaminButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_STREAM_IN;
                break;
            case R.id.file_zipButton:
            case R.id.folder_zipButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_ZIP;
                break;
            case R.id.file_unzipButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_UNZIP;
                break;
            case R.id.file_addTranscodeButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE;
                break;
            case R.id.file_removeTranscodeButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE;
                break;
            case R.id.file_airplayFromNasButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY;
                break;
            case R.id.file_dlnaFromNasButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_FROM_NAS_TO_DLNA;
                break;
            case R.id.file_streamingToButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_STREAMING_TO;
                break;
            case R.id.file_sharenowButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_SHARE_NOW;
                break;
            case R.id.file_offlineBrowsingButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_OFFLINE_BROWSING;
                break;
            case R.id.folder_shareTeamFolderButton:
                command = BaseFileListFragment.FILE_DETAIL_CMD_SHARE_TEAM_FOLDER;
                break;
            case R.id.folder_offlineBrowsingButton:
                command = BaseFileListFragment.FOLDER_DETAIL_CMD_OFFLINE_BROWSING;
                break;
            default:
                return;

        }
        // mPosition is written as "FileDetailIndex" and the click code as "FileDetailCommand". The
        // receiver reads the two extras by those keys.
        sendFileDetailCommandBroadcast(mContext,mIntentFilter, mIsFolder, mPosition, command);
    }

    /**
     * The action comes from the caller's intent filter through
     * BaseFileListFragment.getFileDetailCommandIntentFilter, and "FileDetailFolderType" tells the
     * receiver whether the index refers to a folder.
     */
    private void sendFileDetailCommandBroadcast(Context activity, String intentFilter, boolean folderType, int index, int command){
        String commandFilter = BaseFileListFragment.getFileDetailCommandIntentFilter(activity, intentFilter);
        Intent intent = new Intent(commandFilter);
        intent.putExtra("FileDetailFolderType", folderType);
        intent.putExtra("FileDetailIndex", index);
        intent.putExtra("FileDetailCommand", command);
        activity.sendBroadcast(intent);
    }
}
