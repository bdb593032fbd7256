/*
 * Hosts the download-folder file list fragment in a drawer screen and keeps its grid column count
 * in step with orientation and drawer pinning. initMainFrameControl creates the photo, video and
 * audio player managers, finds the fragment from the layout, and sets up the action bar and grid
 * columns. When an optional "BrowseFolder" extra is present, it sets the fragment's start folder
 * and records that onDestroy must write the fragment's folder path back to CommonResource. Key
 * presses go to the fragment first, and drawer open or close rebuilds the options menu.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.commonModule.CommonDrawerActivity;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;

public class DownloadFolderActivity extends CommonDrawerActivity implements DrawerLayout.DrawerListener {
    private DownloadFolderFileListFragment mDownloadFolderFileListFragment = null;
    /**
     * Set only when a non-empty BrowseFolder extra was supplied; onDestroy writes the folder path
     * back to CommonResource only when this is true.
     */
    private boolean mRestoreCurrentFolder = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mPhotoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "video");
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "audio");

        // The fragment comes from the layout by id; the null checks in the other methods guard
        // against it being absent.
        mDownloadFolderFileListFragment = (DownloadFolderFileListFragment) getSupportFragmentManager().findFragmentById(R.id.item_download_folder_list);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.localFolder);
        }
        // Runs after the fragment lookup, because changeGridViewNumColumns needs the fragment's
        // grid view to apply the count.
        changeGridViewNumColumns();

        String extraBrowseFolder = getIntent().getExtras().getString("BrowseFolder");
        // A null or empty extra leaves the fragment on its own default folder and skips the
        // restore on destroy.
        if(extraBrowseFolder!=null && extraBrowseFolder.length()>0){
            mDownloadFolderFileListFragment.setDefaultBrowseFolder(extraBrowseFolder);
            mRestoreCurrentFolder = true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the fragment's restore path list back to CommonResource, so the folder path is
        // restored for the screen that launched this one with BrowseFolder.
        if(mDownloadFolderFileListFragment!=null && mRestoreCurrentFolder){
            CommonResource.setCurrentFolderPath(mDownloadFolderFileListFragment.getRestoreCurrentFolderPathLinkedList());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides which style's column count applies, so it is recomputed on every
        // configuration change.
        changeGridViewNumColumns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDownloadFolderFileListFragment != null) {
            // The fragment gets the first chance at each key; a true result consumes the key,
            // otherwise default activity handling runs.
            if (mDownloadFolderFileListFragment.keyDownEvent(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // drawer state.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        invalidateOptionsMenu();
    }

    private void changeGridViewNumColumns() {
        int gridViewNumColumns = getGridViewNumColumns();
        // A non-positive count is ignored, and the grid is only updated when its current count
        // differs.
        if (gridViewNumColumns <= 0) {
            return;
        }

        if (mDownloadFolderFileListFragment != null && mDownloadFolderFileListFragment.mGridView != null && mDownloadFolderFileListFragment.mGridView.getNumColumns() != gridViewNumColumns) {
            mDownloadFolderFileListFragment.mGridView.setNumColumns(gridViewNumColumns);
        }
    }

    /**
     * Reads android:numColumns from one of three styles: the portrait style, or in landscape the
     * pinned-left-panel or drawer-closed style depending on SystemConfig.PIN_THE_LEFT_PANEL. It
     * falls back to 4 when the style lacks the attribute, and recycles the TypedArray before
     * returning.
     */
    public int getGridViewNumColumns() {
        TypedArray typedArray ;
        int rotation = getResources().getConfiguration().orientation;
        if (rotation == Configuration.ORIENTATION_PORTRAIT) {
            typedArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns, new int[]{
                    android.R.attr.numColumns});
        } else {
            typedArray = (SystemConfig.PIN_THE_LEFT_PANEL)?obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer, new int[]{
                    android.R.attr.numColumns}):obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose, new int[]{
                    android.R.attr.numColumns});
        }
        int numColumns = typedArray.getInt(0, 4);
        typedArray.recycle();
        return numColumns;
    }


    @Override
    protected String getCurrentServerUniqueID() {
        // No server unique ID is reported for this screen.
        return null;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_download_folder;
    }

    @Override
    protected boolean enableSlideMenuManualControl() {
        return true;
    }


}
