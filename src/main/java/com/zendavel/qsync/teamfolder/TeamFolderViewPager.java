/*
 * Shows the team-folder manager as a two-tab pager built on QBU_ViewpagerFragment: tab 0 lists
 * SHARE events and tab 1 lists SHARED events, each in a TeamFolderFragment. The base class asks
 * for the fragments, titles and action-bar strings through the overrides here. This class keeps
 * references to both fragments and to the current tab, so tab switches and activity results reach
 * the right fragment. It adds no options menu.
 */
package com.zendavel.qsync.teamfolder;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsync.R;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

public class TeamFolderViewPager extends QBU_ViewpagerFragment {

    private TeamFolderFragment mShareToFragment = null;
    private TeamFolderFragment mShareWithYouFragment = null;
    /**
     * Current tab, updated by onViewPagerSwitch and used to route onActivityResult; it starts at 0
     * to match getViewPagerStartPosition.
     */
    private int mCurrentPosition = 0;

    @Override
    protected int getViewPagerStartPosition() {
        return 0;
    }

    /**
     * Creates new fragments on every call and replaces the stored references; the array order must
     * match getFragmentTitleArray so that each title labels its own page.
     */
    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        mShareToFragment = new TeamFolderFragment();
        mShareToFragment.setEventType(QtsFileStationDefineValue.EventType.SHARE);

        mShareWithYouFragment = new TeamFolderFragment();
        mShareWithYouFragment.setEventType(QtsFileStationDefineValue.EventType.SHARED);

        return new QBU_BaseFragment[]{mShareToFragment, mShareWithYouFragment};
    }

    @Override
    protected String[] getFragmentTitleArray() {
        return new String[]{getString(R.string.share_from_me), getString(R.string.share_with_me)};
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.team_folder_manager);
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

    /**
     * Records the tab and tells the matching fragment it has become visible; positions other than
     * 0 and 1 only update mCurrentPosition.
     */
    @Override
    protected void onViewPagerSwitch(int position) {
        mCurrentPosition = position;
        if(position == 0){
            if(mShareToFragment != null){
                mShareToFragment.onViewPageSwitch();
            }
        } else if(position == 1){
            if(mShareWithYouFragment != null){
                mShareWithYouFragment.onViewPageSwitch();
            }
        }
    }

    /**
     * After the superclass handles the result, forwards it only to the fragment of the current
     * tab, so a result that arrives after a tab switch goes to the newly shown tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch( mCurrentPosition ){
            case 0:
                if(mShareToFragment != null){
                    mShareToFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 1:
                if(mShareWithYouFragment != null){
                    mShareWithYouFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }
}
