/*
 * Supplies a two-page pager of TeamFolderFragment instances: page 0 shows SHARE events and page 1
 * shows SHARED events, with titles taken from string resources. getItem creates each page's
 * fragment on first request and caches it both in a field and in mFragments. instantiateItem
 * returns a cached entry before falling back to the superclass, and destroyItem drops the entry
 * before the superclass tears the page down. onRefreshUi passes a refresh to whichever of the two
 * fragments exist.
 */
package com.zendavel.qsync.teamfolder;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.zendavel.qsync.R;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;

import java.util.LinkedList;

@Deprecated
public class TeamFolderCollectionPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Page indices that getItem, getPageTitle and instantiateItem switch on; the fixed count of 2
	 * in getCount covers exactly these two.
	 */
	private static final int FRAGMENT_TEAM_FOLDER_SHARE = 0;
	private static final int FRAGMENT_TEAM_FOLDER_SHARED = 1;

	private final Context mContext;
	private LinkedList<Fragment> mFragments = new LinkedList<Fragment>();
	private Fragment mFragmentShare;
	private Fragment mFragmentShared;
	private FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction;

	public TeamFolderCollectionPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		mCurTransaction = null;
		mFragmentManager = null;
		mContext = context;
		mFragmentManager = fragmentManager;
	}
	
	/**
	 * Creates the fragment for index i only on the first request and sets its event type before
	 * returning it, so later calls return the same instance; any other index gives null.
	 */
	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		switch(i){
		case FRAGMENT_TEAM_FOLDER_SHARE:
			if (mFragmentShare == null){
				mFragmentShare = new TeamFolderFragment();
				((TeamFolderFragment)mFragmentShare).setEventType(QtsFileStationDefineValue.EventType.SHARE);
			}
			fragment = mFragmentShare;
		break;
		
		case FRAGMENT_TEAM_FOLDER_SHARED:
			if (mFragmentShared == null){
				mFragmentShared = new TeamFolderFragment();
				((TeamFolderFragment)mFragmentShared).setEventType(QtsFileStationDefineValue.EventType.SHARED);
			}
			fragment = mFragmentShared;
		break;
		
		default:
			
		break;
		}
		mFragments.add(i, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String result = "";
		switch(position){
		case FRAGMENT_TEAM_FOLDER_SHARE:
			result = mContext.getString(R.string.share_from_me);
		break;
		
		case FRAGMENT_TEAM_FOLDER_SHARED:
			result = mContext.getString(R.string.share_with_me);
		break;
		
		default:

		break;
		}

		return result;
	}
	
	/**
	 * Removes the cached entry at this position, if there is one, before the superclass destroys
	 * the page.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(mFragments.size() > position){
			Fragment oldFragment = mFragments.get(position);
			if(oldFragment != null){
				mFragments.remove(position);
			}
		}
		
		super.destroyItem(container, position, object);
	}
	
	/**
	 * Returns the cached fragment for this position and points the matching field at it, so
	 * onRefreshUi reaches the page actually shown; only when no cached entry exists does the
	 * superclass instantiate one.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = null;
		if(mFragments.size() > position){
			fragment = mFragments.get(position);
			if(fragment != null){
				switch(position) {
				case FRAGMENT_TEAM_FOLDER_SHARE:
					mFragmentShare = fragment;
				break;
				
				case FRAGMENT_TEAM_FOLDER_SHARED:
					mFragmentShared = fragment;
				break;
				
				default:
	
				break;
				}
				return fragment;
			}
		}

		return super.instantiateItem(container, position);
	}
	
	public void onRefreshUi() {
		if (mFragmentShare != null)
			((TeamFolderFragment)mFragmentShare).onRefreshUi();
		if (mFragmentShared != null)
			((TeamFolderFragment)mFragmentShared).onRefreshUi();
	}
}
