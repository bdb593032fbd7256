/*
 * Shows an introduction carousel of pictures in a ViewPager, with a row of dot indicators that
 * track the current page and can be tapped to jump to a page. Setup builds the adapter from the
 * shorter screen side, wires the Start and Skip buttons and the dots, and sets up the action bar
 * according to the intent action: "welcomepage" or "aboutpage". Page changes and dot taps both go
 * through setCurDot, which keeps the dot at currentIndex disabled to mark it. Start or Skip turns
 * off first-run mode, opens ServerLoginActivity and finishes this screen. onDestroy recycles the
 * bitmaps the adapter decoded.
 */
package com.zendavel.qsync.welcomepage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.commonModule.About;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.debugtools.DebugLog;

public class TutorialActivity extends CommonActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Drawable ids, one per page, in display order; the length also sets how many dots are read
	 * from the layout and which index is the last page, where Start replaces Skip, and it must
	 * match the four titles and details ViewPagerAdapter builds.
	 */
	private final static int[] pics = {R.drawable.ic_introduction_1,
										R.drawable.ic_introduction_2,
										R.drawable.ic_introduction_3,										
										R.drawable.ic_introduction_5};
	
	private ViewPager mViewPager;
	private ViewPagerAdapter mVPAdapter;
	/**
	 * Show dots
	 */
	private ImageView[] dots;
	
	/**
	 * show the current location of image
	 * **/
	private int currentIndex;
	
	SharedPreferences preferences;
	private int secondLaunch = 0;
	private boolean mSystemExit = false;
	private int mImageWidth = 0;	
	private int mImageHeight = 0;
	/**
	 * Set only for the "aboutpage" action; once true, onPageSelected leaves the Start and Skip
	 * buttons untouched.
	 */
	public boolean isFromAboutPage = false;
	private final static int DIALOG_CONFIRM_EXIT = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		// The shorter screen side in pixels, e.g. 1080 on a 1080x1920 display, is passed as both
		// width and height below.
		mImageWidth = calcGridViewColumnWidth();
		DebugLog.log("mImageWidth:" + mImageWidth);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mVPAdapter = new ViewPagerAdapter(this, pics, mImageWidth, mImageWidth, getScreenInch());
		mViewPager.setAdapter(mVPAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		findViewById(R.id.button_Start).setOnClickListener(startbtnEvent);
		findViewById(R.id.button_Skip).setOnClickListener(startbtnEvent);
		
		
		// The "welcomepage" action sent by WelcomActivity hides the bar, "aboutpage" shows an up
		// arrow handled in onOptionsItemSelected, and any other action leaves the bar as it is.
		if(mActionBar != null) {
			String action = getIntent().getAction();
			if("welcomepage".equals(action)){
			    mActionBar.hide();
			} else if("aboutpage".equals(action)) {
				isFromAboutPage = true;
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setTitle(R.string.qbu_introduction);
			} 
		}

		mSystemExit=false;
		preferences = getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE);
		// initDots runs after the pager and buttons are ready because it ends by calling
		// onPageSelected(0), which sets the first-page state of the buttons.
		initDots();
		return true;
	}
	@Override
	protected void onDestroy() 
	{       
		super.onDestroy();
		// Relies on initMainFrameControl having created mVPAdapter; the list is cleared after
		// recycling so it holds no recycled bitmaps.
		for(int i = 0; i < mVPAdapter.mBitmapList.size(); i++) {
			Bitmap bmp = mVPAdapter.mBitmapList.get(i);
			bmp.recycle();
		}
		mVPAdapter.mBitmapList.clear();
		if(mSystemExit){ 
        		DebugLog.log("onDestroy   System.exit(0)");
        		
        	}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_about_actions, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    switch(id){
	    // The up arrow, enabled only for the about-page launch, just closes this screen.
	    case android.R.id.home:
	    	this.finish();
	    	return true;
	    case R.id.action_feedback:
	    	About.sendFeedbackMail(TutorialActivity.this);
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Start and Skip share this listener, so skipping ends the tutorial the same way as finishing
	 * it; finishing here keeps back on the login screen from returning to the tutorial.
	 */
	private View.OnClickListener startbtnEvent = new View.OnClickListener(){												   
		@Override
		public void onClick(View v)
		{		
			QBU_Tutorial.disableFirstTimeRunMode(TutorialActivity.this);
			Intent intent = new Intent();
			intent.putExtra("server",SelServer);
			intent.setClass(TutorialActivity.this, ServerLoginActivity.class);
			startActivity(intent);
		    TutorialActivity.this.finish();
		}
	};

	/**
	 * Returns the shorter display side, so 1080x1920 and 1920x1080 both give 1080 and the image
	 * fits the narrow side in either orientation.
	 */
	private int calcGridViewColumnWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);	
		int monitorWidth = dm.widthPixels;
		int monitorHeight = dm.heightPixels;
		int imgPreviewHeight = 0;
		if(monitorHeight > monitorWidth) {	
			imgPreviewHeight = monitorWidth;
		} else {	
			imgPreviewHeight = monitorHeight;
		}
		
		return imgPreviewHeight;
	}
	
	/**
	 * Estimates the screen diagonal in inches two ways and returns the larger. The first uses the
	 * per-axis physical dpi: 1080 px at 440 xdpi is about 2.45 in, 1920 px at 440 ydpi is about
	 * 4.36 in, and the diagonal is about 5.0 in. The second divides both sides by the single
	 * densityDpi value.
	 */
	private double getScreenInch(){
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Method-1
        double x = Math.pow(screenWidth / dm.xdpi, 2);
        double y = Math.pow(screenHeight / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);         // Screen size

        // Method-2
        x = Math.pow(dm.widthPixels / dm.densityDpi, 2);
        y = Math.pow(dm.heightPixels / dm.densityDpi, 2);
        double screenInches2 = Math.sqrt(x + y);        // Screen size

        // Choose bigger one
        if (screenInches2 > screenInches) {
            return screenInches2;
        } else {
            return screenInches;
        }		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
              // Back finishes the activity and still passes the key on to the superclass.
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                   if(secondLaunch != 1){
                	   mSystemExit = true;
                   }
                   this.finish();
              }
              return super.onKeyDown(keyCode, event);
    }

	@Override	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	
	/**
	 * The first pics.length children of docFrame must be ImageViews, one per page. Each dot is
	 * tagged with its page index for onClick, and an enabled dot means "not current".
	 */
	private void initDots(){
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.docFrame);
 
        dots = new ImageView[pics.length];
 
        // loop pic defined in XML
        for (int i = 0; i < pics.length; i++){
            dots[i] = (ImageView) linearLayout.getChildAt(i);
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);
        }
 
        currentIndex = 0;
        
        // Dot 0 is disabled here, so the onPageSelected(0) call below changes no dots; it only
        // sets the buttons.
        dots[currentIndex].setEnabled(false);
        
        onPageSelected(0);
	}
	private void setCurView(int position){
        // Out-of-range positions are ignored, so a bad tag cannot move the pager.
        if (position < 0 || position >= pics.length)
            return;
        mViewPager.setCurrentItem(position);
    }
	
	private void setCurDot(int positon)
    {
        // Returning when the position is already current avoids disabling and then re-enabling the
        // same dot, which would leave no dot marked.
        if (positon < 0 || positon > pics.length - 1 || currentIndex == positon)
            return;
 
        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);
 
        currentIndex = positon;
    }

    @Override
    public void onPageSelected(int position) {
    	setCurDot(position);
    	// In about-page mode the buttons keep their layout state.
    	if(isFromAboutPage)return;
    	// On the last page (index 3 with four pictures) Start shows and Skip is gone; on pages 0
    	// to 2 it is the other way round.
    	View startBtn = findViewById(R.id.button_Start);
        if(startBtn != null)
        	startBtn.setVisibility(position == (pics.length -1)?View.VISIBLE:View.GONE);
        
        View skipBtn = findViewById(R.id.button_Skip);
        if(skipBtn != null)
        	skipBtn.setVisibility(position == (pics.length -1)?View.GONE:View.VISIBLE);
        DebugLog.log("calling onPageSelected() setNextFocusRightId");
		final int navStartBtnViewID = R.id.button_Start;
		// Pressing right while step5 has focus moves focus to Start.
		findViewById(R.id.step5).setNextFocusRightId(navStartBtnViewID);
    }
    //Get the corresponding dot according to the ViewPager current position
    @Override
    public void onClick(View v) {
        // The tag is the page index set in initDots. Calling setCurDot directly keeps the dots in
        // step even if no page callback arrives, and it does nothing when the page callback has
        // already updated the dots.
        int position = (Integer)v.getTag();
        setCurView(position);
        setCurDot(position);
    } 
    @Override
    protected int getIdMainContentLayout() {
        return R.layout.hd_tutorial;
    }
	@Override
	protected boolean processBackPressed() {
		return false;
	}   
}
