/*
 * A two-page pager: getFragmentArray creates both pages and keeps them in fields,
 * onViewPagerSwitch records which page is shown, and onActivityResult uses both to pass a result
 * on to the folder sync page only while that page is in view. The pager adds no options menu and
 * ignores configuration changes.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

/**
 * The "offline browsing" page when folder sync is on: page 0 the offline copies, page 1 the
 * paired sync folders.
 */
public class OfflineFolderViewPager extends QBU_ViewpagerFragment {

    /**
     * Kept so that onActivityResult can reach the created pages; both stay null until
     * getFragmentArray runs.
     */
    private OfflineFolderFileListFragment mOfflineFragment = null;
    private FolderSyncFragment mFolderSyncFragment = null;
    /**
     * Starts at 0 to match getViewPagerStartPosition, so a result arriving before any switch is
     * not passed to the folder sync page.
     */
    private int mCurrentPosition = 0;

    @Override
    protected int getViewPagerStartPosition() {
        return 0;
    }

    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        mOfflineFragment = new OfflineFolderFileListFragment();
        mFolderSyncFragment = new FolderSyncFragment();
        // The array order fixes the positions: it must stay in step with the titles in
        // getFragmentTitleArray and with position 1 tested in onActivityResult.
        return new QBU_BaseFragment[]{mOfflineFragment, mFolderSyncFragment};
    }

    @Override
    protected String[] getFragmentTitleArray() {
        return new String[]{getString(R.string.offline_browsing), getString(R.string.folder_sync)};
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.offline_browsing);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void onViewPagerSwitch(int position) {
        mCurrentPosition = position;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives while page 0 is shown is handled only by super and is not passed
        // to the folder sync page.
        if (mCurrentPosition == 1 && mFolderSyncFragment != null) {
            mFolderSyncFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
