/*
 * Provides a base activity whose layout holds a DrawerLayout with a file-details side panel. It
 * also routes back and Up presses so that an open drawer is closed first. onCreate looks up the
 * container and the panel, locks the panel closed, and installs the subclass's drawer listener.
 * Subclasses supply the layout id, the listener and the open/close checks for all drawers. The
 * optional FileDetailsController is forwarded resume and pause. It is released whenever the
 * panel's lock mode changes and when the activity is destroyed.
 */
package com.zendavel.qsync.nasfilelist;

import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

public abstract class AbstractFileDetailsDrawerLayoutActivity extends CommonActionBarActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//initialize drawer layout
		mDrawerLayoutContainer = (DrawerLayout) findViewById(R.id.drawer_layout_container);
		mFileDetailsDrawerView = findViewById(R.id.file_details_drawer_container);
		
		//default disable file details drawer side slide out
		disableFileDetailsDrawerSlideOut(true);
		
		// If the subclass returns null, no listener is installed and the layout keeps its default
		// behaviour.
		if(getDrawerListener()!=null)
			mDrawerLayoutContainer.setDrawerListener(getDrawerListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mFileDetailsController !=null){
			mFileDetailsController.release();
			mFileDetailsController = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mFileDetailsController!=null)
			mFileDetailsController.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mFileDetailsController!=null)
			mFileDetailsController.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	    	case android.R.id.home:
	    		// The Up press is consumed only when a drawer is open. Otherwise it falls through
	    		// to the normal home handling in the superclass.
	    		if(isDrawersOpen()){
		            closeDrawers();
		            return true;
	    		}
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		if(isDrawersOpen()){
            closeDrawers();
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected int getIdMainContentLayout() {
		// The subclass's drawer layout stands in as the main content layout.
		return getDrawerLayoutId();
	}
	
	@Override
	protected boolean processBackPressed() {
		return false;
	}	
	

	public abstract void closeDrawers();
	
	public abstract boolean isDrawersOpen();

	protected abstract int getDrawerLayoutId();

	protected DrawerLayout mDrawerLayoutContainer = null;
	protected View mFileDetailsDrawerView = null;
	protected FileDetailsController mFileDetailsController = null;

	protected abstract DrawerLayout.DrawerListener getDrawerListener();

	public boolean isFileDetailsDrawerOpen()
	{
		// A missing panel view is reported as closed.
		return (mFileDetailsDrawerView == null) ? false : mDrawerLayoutContainer.isDrawerOpen(mFileDetailsDrawerView);
	}
	
	public void openFileDetailsDrawer(final boolean blnOpen)
	{
		if((mDrawerLayoutContainer != null) && (mFileDetailsDrawerView != null))
		{
			// Opening unlocks the panel so the user can also swipe it shut, and closing locks it
			// again. Both paths drop the current controller inside
			// disableFileDetailsDrawerSlideOut.
			disableFileDetailsDrawerSlideOut(!blnOpen);
			if(!blnOpen)
			{
				mDrawerLayoutContainer.closeDrawer(mFileDetailsDrawerView);
			}
			else
			{
				// The panel view must be a ScrollView. Scrolling it to the top makes reopened
				// details start from their first line.
				mDrawerLayoutContainer.openDrawer(mFileDetailsDrawerView);
				((ScrollView) mFileDetailsDrawerView).fullScroll(View.FOCUS_UP);
				((ScrollView) mFileDetailsDrawerView).pageScroll(View.FOCUS_UP);
			}
		}
	}

	public void disableFileDetailsDrawerSlideOut(final boolean blnDisabled)
	{
		if((mDrawerLayoutContainer != null) && (mFileDetailsDrawerView != null))
		{
			// Any lock change discards the controller. For example, a controller set before
			// openFileDetailsDrawer(true) is released and nulled by that call.
			if(mFileDetailsController != null)
			{
				mFileDetailsController.release();
				mFileDetailsController = null;
			}
			mDrawerLayoutContainer.setDrawerLockMode((blnDisabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED), mFileDetailsDrawerView);
		}
	}
}
