/*
 * Base drawer activity for one server session. It reads the selected server from the launching
 * intent and builds a left slide menu headed by the server name. It then maps each menu item id to
 * a fragment placed in the main container. The header item and its child list are kept in fields,
 * so later callbacks can rebuild the folder children, rename the header, select a child by path or
 * refresh the account line. One file-details fragment is created on first use and reused in the
 * right drawer, whose open state is tracked from drawer callbacks. Several getters expose the
 * selected server's model and versions, and return empty strings when no server is set.
 */
package com.zendavel.qsync.commonModule;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.ViewConfiguration;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.multizone.MultiZoneManager;
import com.zendavel.qsync.nasfilelist.DownloadFolderFileListFragment;
import com.zendavel.qsync.nasfilelist.FileDetailsFragment;
import com.zendavel.qsync.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsync.nasfilelist.FolderSyncFragment;
import com.zendavel.qsync.nasfilelist.OfflineFolderFileListFragment;
import com.zendavel.qsync.nasfilelist.OfflineFolderViewPager;
import com.zendavel.qsync.preference.PreferenceFragment;
import com.zendavel.qsync.serverlogin.ChooseSyncFolderFragment;
import com.zendavel.qsync.sharelinklist.ShareLinkListFragment;
import com.zendavel.qsync.teamfolder.TeamFolderViewPager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusSummaryFragment;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class CommonDrawerActivity extends QBU_MainFrameWithSlideMenu implements IDrawerSetInfo, QBU_INASDetailInfo{

    /**
     * Id of the header group item that shows the server name; selecting it in
     * processDelaySlideMenuClick does nothing.
     */
    protected final static int DRAWER_LEFT_HOST_NAME = -1020;

    /**
     * Ids -1021 to -1027 are negative and sit apart from the literal ids -1000 to -1005 used
     * below, and from the folder child ids, which are list positions starting at 0.
     */
    protected static final int QBU_SM_ITEM_PREFERENCES = -1021;
    protected static final int QBU_SM_ITEM_MANAGE_PAIRED_FOLDERS = -1022;
    protected static final int QBU_SM_ITEM_OFFLINE_FOLDER = -1023;
    protected static final int QBU_SM_ITEM_OFFLINE_FOLDER_ONLY = -1024;
    protected static final int QBU_SM_ITEM_TEAM_FOLDER_MANAGER = -1025;
    protected static final int QBU_SM_ITEM_FOLDER_SYNC = -1026;
    protected static final int QBU_SM_ITEM_FILE_UPDATE_CENTER = -1027;


    protected Activity mActivity = this;
    protected QCL_Server SelServer = null;

    protected MediaPlayerManager mAudioPlayerManager = null;
    protected MediaPlayerManager mVideoPlayerManager = null;
    protected MediaPlayerManager mPhotoPlayerManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    protected TransferManager mTransferManager = null;
    protected ChromeCastManager mCastManager = null;

    /**
     * Header item and child list are created once in createSlideMenuItem and then reused:
     * setDrawerSyncFolder refills the same list, while setServerName and selectMenuItem read them,
     * so all three do nothing while these are still null.
     */
    private SlideMenuItem mGroupItem = null;
    private List<SlideMenuItem> mChildItemList = null;
    /**
     * Last connection text shown on the account line; it starts empty so setServerAccount can skip
     * redraws while the text is unchanged.
     */
    private String mServerDisplayConnect = "";

    /**
     * Mirrors the right drawer's open state and is set only in onDrawerOpened; isDrawersOpen reads
     * this flag rather than asking the right drawer.
     */
    private boolean mRightDrawerOpened = false;

    /**
     * Created on the first file info click and then kept, so later clicks reuse the fragment
     * already added to the right drawer.
     */
    private FileDetailsFragment mFileDetailsFragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

        // The server comes from the "server" extra; it stays null when there is no intent or
        // extra, and the menu header then gets an empty name.
        Intent intent = getIntent();
        if(intent != null){
            SelServer = intent.getParcelableExtra("server");
        }
        mActionBar = getSupportActionBar();
        // Pretend there is no hardware menu key so the overflow menu is always shown
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }catch (Exception e){

        }
        // Transfer manager and slide menu are set up after SelServer is read, because both use it;
        // the menu header takes its title from the server name.
        mTransferManager = TransferManager.initialize(mActivity, SelServer);
        createSlideMenuItem();
        displayFixSlideMenuOnLandscapeMode(SystemConfig.PIN_THE_LEFT_PANEL);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open drawer; only with both drawers closed does it reach the
        // default back handling.
        if(isDrawersOpen()){
            closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the header group at position 0 with an empty child list and appends the fixed items
     * in display order. It then selects the header and expands group 0, so folder children added
     * later by setDrawerSyncFolder show at once.
     */
    private void createSlideMenuItem(){
        String name = "";
        if(SelServer != null){
            name = SelServer.getName();
        }
        mGroupItem = new SlideMenuItem(DRAWER_LEFT_HOST_NAME, name);
        mChildItemList = new ArrayList<>();
        insertSlideMenuItem(0, mGroupItem, mChildItemList, true);

        addSlideMenuItem(new SlideMenuItem(QBU_SM_ITEM_OFFLINE_FOLDER, getString(R.string.offline_browsing)) ,true);

        addSlideMenuItem(new SlideMenuItem(QBU_SM_ITEM_TEAM_FOLDER_MANAGER, getString(R.string.team_folder_manager)), true);

        // manage shared link
        addSlideMenuItem(new SlideMenuItem(-1000, getString(R.string.manage_shared_link)), true);
        // background task
        addSlideMenuItem(new SlideMenuItem(-1001, getString(R.string.str_background_task)), true);
        addSlideMenuItem(new SlideMenuItem(QBU_SM_ITEM_FILE_UPDATE_CENTER,getString(R.string.file_update_center)), true);
        // settings
        addSlideMenuItem(new SlideMenuItem(-1003, getString(R.string.qbu_settings)), true);
        // help and feedback
        addSlideMenuItem(new SlideMenuItem(-1004, getString(R.string.qbu_help_and_feedback)), true);
        // contact support
        addSlideMenuItem(new SlideMenuItem(-1005, getString(R.string.contact_support)), true);
        setSlideMenuItemSelected(DRAWER_LEFT_HOST_NAME);
        expandSlideMenuGroupItem(0, true);
    }

    @Override
    public void setDrawerSyncFolder(final ArrayList<QCL_FileItem> item, final boolean isSelectRootLayer) {
        // Rebuilds the header's folder children from the given list; returns at once before the
        // menu is built or when no list is given.
        if(mChildItemList == null || item == null)
            return;
        // The selected id is read before the group is removed so it can be restored afterward; it
        // stays 0 when nothing is selected.
        int SelView = 0;

        if(getSlideMenuItemSelected()!=null){
            SelView = getSlideMenuItemSelected().mId;
        }
        final int finalSelectedItemId = SelView;

        removeSlideMenuGroupItem(0);

        int count = item.size();
        // Each child gets its list position as id, so the folder at index 2 has id 2; Qsync-type
        // folders show the Qsync label and icon, others show their folder path.
        mChildItemList.clear();
        SlideMenuItem slideItem;
        for(int i=0;i<count;i++){
            if(item.get(i).getType() == CommonResource.FOLDER_TYPE_QSYNC){
                slideItem = new SlideMenuItem(i,
                        R.drawable.hd_left_drawer_qsync_folder, getString(R.string.qsync));
            }else{
                slideItem = new SlideMenuItem(i,
                        R.drawable.hd_left_drawer_share_folder, item.get(i).getFolderPath());
            }
            mChildItemList.add(slideItem);
        }

        // The group is reinserted with the refilled list, and redraw, selection and expansion are
        // posted to the UI thread; with isSelectRootLayer the header is selected, otherwise the id
        // read earlier.
        insertSlideMenuItem(0, mGroupItem, mChildItemList, true);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                redrawSlideMenuItems();
                setSlideMenuItemSelected(isSelectRootLayer ? DRAWER_LEFT_HOST_NAME : finalSelectedItemId);
                expandSlideMenuGroupItem(0, true);
            }
        });
    }

    @Override
    public void selectMenuItem(String path){
        // Drops everything up to and including the first slash, so "/Share/Docs" gives
        // "Share/Docs"; with no slash, indexOf returns -1 and the whole path is kept. The first
        // child whose title equals the result becomes selected.
        String matchName = path.substring(path.indexOf("/")+ 1,path.length());
        if(mChildItemList != null) {
            for (SlideMenuItem slideItem : mChildItemList) {
                if (slideItem.mTitle.equals(matchName)) {
                    setSlideMenuItemSelected(slideItem.mId);
                    break;
                }
            }
        }

    }

    @Override
    public void setServerName(String serverName){
        // Renames the header only once createSlideMenuItem has built it.
        if(mGroupItem != null) {
            mGroupItem.mTitle = serverName;
            redrawSlideMenuItems();
        }
    }

    @Override
    public void setServerAccount(QCL_Session session){

        // Skips the update when the computed text matches the last one; since the field starts
        // empty, a first call with no session, which yields an empty text, changes nothing.
        final String currentDisplayConnect = getCurrentDisplayConnect(session);
        if(mServerDisplayConnect.equals(currentDisplayConnect) == true){
            return;
        }
        mServerDisplayConnect = currentDisplayConnect;
        DebugLog.log("setServerAccount:" + mServerDisplayConnect + ", currentDisplayConnect:" + currentDisplayConnect);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Account line at position 0 shows the server's user name together with the
                // connection text.
                setAccountInfo(0, SelServer.getUsername(), mServerDisplayConnect);
                redrawSlideMenuItems();
            }
        });

    }

    @Override
    protected void onDrawerOpened(int drawerGravity, boolean isOpened) {
        // 1 is the right drawer
        if(drawerGravity == 1){
            // Only the right drawer is tracked here; the left drawer's state comes from
            // isLeftDrawerOpened.
            mRightDrawerOpened = isOpened;
        }
    }

    @Override
    protected void onAskToRefreshSlideMenuContent() {
        Log.d("DrawerTest","onAskToRefreshSlideMenuContent \r\n");
    }

    @Override
    protected boolean onSlideMenuItemClick(SlideMenuItem item) {
        // Only contact support (-1005) returns false, after opening the customer portal; every
        // other id returns true. -1005 has no case in processDelaySlideMenuClick.
        boolean ret = true;
        switch (item.mId) {
            case -1005: // contact support
                SyncUtils.openCustomerPortal(SelServer, this);
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected void processDelaySlideMenuClick(SlideMenuItem item) {
        // Maps a menu id to its action bar title and main container fragment; ids without a case
        // are ignored.
        int itemId = item.mId;
        switch (itemId) {
            case -1001: // background task
                setActionBarTitle(R.string.str_background_task);
                replaceFragmentToMainContainer(new TransferStatusSummaryFragment());
                break;

            case -1003: // settings
                setActionBarTitle(R.string.qbu_settings);
                replaceFragmentToMainContainer(new GlobalSettingsFragment());
                break;

            case QBU_SM_ITEM_PREFERENCES:
                setActionBarTitle(R.string.preferences);
                replaceFragmentToMainContainer(new PreferenceFragment());
                break;

            case QBU_SM_ITEM_MANAGE_PAIRED_FOLDERS:
                setActionBarTitle(R.string.manage_paired_folders);
                replaceFragmentToMainContainer(new ChooseSyncFolderFragment());
                break;

            case QBU_SM_ITEM_OFFLINE_FOLDER:
                setActionBarTitle(R.string.offline_browsing);
                // When folder sync is enabled in the "qsync_preferences" file, the paged view is
                // used; when the flag is false or absent, the plain offline file list is shown.
                SharedPreferences prefs = mActivity.getSharedPreferences("qsync_preferences", Activity.MODE_PRIVATE);
                if(prefs.getBoolean("folder_sync_is_enabled", false) == true){
                    replaceFragmentToMainContainer(new OfflineFolderViewPager());
                } else {
                    replaceFragmentToMainContainer(new OfflineFolderFileListFragment());
                }
                break;

            case QBU_SM_ITEM_OFFLINE_FOLDER_ONLY:
                // Shows the offline list without setting a title, unlike the offline browsing case
                // above.
                replaceFragmentToMainContainer(new OfflineFolderFileListFragment());
                break;

            case DRAWER_LEFT_HOST_NAME:
                break;

            case -1000: // manage shared link
                setActionBarTitle(R.string.manage_shared_link);
                replaceFragmentToMainContainer(new ShareLinkListFragment());
                break;

            case -1002: // download folder
                setActionBarTitle(R.string.qbu_download_folder);
                replaceFragmentToMainContainer(new DownloadFolderFileListFragment());
                break;

            // This inherited id ends the activity instead of swapping content.
            case QBU_SM_ITEM_CLOSE_SERVER: // close current server
                finish();
                break;

            case -1004: // help and feedback
                setActionBarTitle(R.string.qbu_help_and_feedback);
                replaceFragmentToMainContainer(new AboutFragment());
                break;
            case QBU_SM_ITEM_TEAM_FOLDER_MANAGER:
                setActionBarTitle(R.string.team_folder_manager);
                replaceFragmentToMainContainer(new TeamFolderViewPager());
                break;

            case QBU_SM_ITEM_FOLDER_SYNC:
                setActionBarTitle(R.string.folder_sync);
                replaceFragmentToMainContainer(new FolderSyncFragment());
                break;

            case QBU_SM_ITEM_FILE_UPDATE_CENTER:
                setActionBarTitle(R.string.file_update_center);
                replaceFragmentToMainContainer(new FileUpdateCenterFragment());
                break;

        }
    }
    @Override
    public void notifyFileInfoClick(String path, boolean isFolder, int viewId, QCL_FileItem fileItem, Drawable photoDrawable, QCL_Server server, QCL_Session session, int photoPanelCount) {
        // The fragment is created and added to the right drawer only once; after that it receives
        // the click details and the drawer is opened.
        if(mFileDetailsFragment == null){
            mFileDetailsFragment = new FileDetailsFragment();
            addFragmentToRightDrawer(mFileDetailsFragment);
        }
        mFileDetailsFragment.notifyFileInfoClick( getApplicationContext(), path, isFolder, viewId, fileItem, photoDrawable, server, session, photoPanelCount);
        openRightDrawer(true);
    }

    @Override
    public boolean isDrawersOpen(){
        // Left state comes from the base class, right state from the flag kept by onDrawerOpened.
        return isLeftDrawerOpened() || mRightDrawerOpened;
    }

    public void openDrawers(){
        openLeftDrawer(true);
    }

    @Override
    public void closeDrawers(){
        openLeftDrawer(false);
        openRightDrawer(false);
    }

    @Override
    public void setServer(QCL_Server server) {
        this.SelServer = server;
    }

    @Override
    public QCL_Server getServer() {
        return SelServer;
    }

    @Override
    public void hideAllMenuItems(Menu menu) {
        // Null or empty menus are left untouched; otherwise every item is hidden.
        if(menu == null || menu.size() <= 0) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }
    @Override
    public void setDisplayFixSlideMenuOnLandscapeMode(boolean visible){
        displayFixSlideMenuOnLandscapeMode(visible);
    }

    @Override
    protected boolean isSlideMenuGroupItemSupported(int itemId) {
        // only the close current server item
        return itemId == QBU_SM_ITEM_CLOSE_SERVER;
    }

    @Override
    public void setOfflineBrowsingSlideMenu(){
        // Builds a temporary item and passes it straight to processDelaySlideMenuClick, bypassing
        // onSlideMenuItemClick, so the offline list replaces the main content with no title
        // change.
        SlideMenuItem item = new SlideMenuItem(QBU_SM_ITEM_OFFLINE_FOLDER_ONLY, getString(R.string.offline_browsing));
        processDelaySlideMenuClick(item);
    }

    // get current display server host.
    private String getCurrentDisplayConnect(QCL_Session session){
        boolean hasSession = false;
        String displayConnect = "";
        if(session != null && !session.getSid().isEmpty()){
            hasSession = true;
        }
        try{
            if(hasSession){
                displayConnect = session.getServerHost();
            }
            if(hasSession){
                if((displayConnect != null)&&displayConnect.equals("127.0.0.1")){
                    displayConnect = getApplicationContext().getString(R.string.str_connect_via_cloudlink);
                }else if(SelServer.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice() && displayConnect.equals(QCL_Server.QTS_HOST)) {
                    displayConnect = QCL_BoxServerUtil.QTS_HOSTIP;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return displayConnect;
    }
    /**
     * These device info getters return the selected server's values, or an empty string when no
     * server is set; the station name is fixed.
     */
    @Override
    public String getFirmwareVersion() {
        if(SelServer!=null){
            return SelServer.getFWversion();
        }
        return "";
    }

    @Override
    public String getNASModel() {
        if(SelServer!=null){
            return SelServer.getModelName();

        }
        return "";
    }

    @Override
    public String getNASDisplay() {
        if(SelServer!=null){
            return SelServer.getDisplayModelName();
        }
        return "";
    }

    @Override
    public String getStationName() {
        return "Qsync Station";
    }


    @Override
    public String getStationVersion() {
        if(SelServer != null) {
            return SelServer.getQsyncVersion();
        }

        return "";
    }


    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected int getItemSelectedBackgroundResId() {
        return R.color.background_left_drawer_item_selected;
    }

    @Override
    protected int getItemBackgroundResId() {
        return 0;
    }
    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
