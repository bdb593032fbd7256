/*
 * Builds every tutorial page in advance: for each drawable id it inflates the page layout, decodes
 * the picture into an RGB_565 bitmap, and sets the title and detail text for that page index. The
 * ViewPager then only attaches and detaches these prebuilt views, so no page is recreated while
 * paging. The decoded bitmaps are kept in the public mBitmapList so the owning activity can
 * recycle them when it is destroyed.
 */
package com.zendavel.qsync.welcomepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qsync.R;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
	/**
	 * page view list
	 * */
	private ArrayList<View> mViewLists = new ArrayList<View>();
	/**
	 * Holds one bitmap per page, at the same index as mViewLists.
	 */
	public ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	private String[] mTextTitle;
	private String[] mTextDetail;
	public ViewPagerAdapter(Context context, int[] imgsSources, int w, int h, double screenInch)
	{         
		// Four entries, in page order; more than four imgsSources would run past these arrays and
		// throw ArrayIndexOutOfBoundsException.
		mTextTitle = new String[]{context.getResources().getString(R.string.tutorial_title_page1),context.getResources().getString(R.string.tutorial_title_page2),context.getResources().getString(R.string.tutorial_title_page3),context.getResources().getString(R.string.tutorial_title_page5)};
		mTextDetail = new String[]{context.getResources().getString(R.string.tutorial_detail_page1),context.getResources().getString(R.string.tutorial_detail_page2),context.getResources().getString(R.string.tutorial_detail_page3),context.getResources().getString(R.string.tutorial_detail_page5)};
		DebugLog.log("ViewPagerAdapter screenInch:" + screenInch);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int img: imgsSources)
		{
			View welcomPageView = inflater.inflate(R.layout.hd_widget_welcome_page, null);
			
			ImageView imageView = (ImageView) welcomPageView.findViewById(R.id.img_content);
			Bitmap imgBmp = readBitMap(context, img);
			imageView.setImageBitmap(imgBmp);
			
			TextView textViewIntroduction = (TextView) welcomPageView.findViewById(R.id.textview_introduction);
	    	// Before the add below, mViewLists.size() equals this page's index, e.g. the third
	    	// image reads title index 2.
	    	textViewIntroduction.setText(mTextTitle[mViewLists.size()]);
	    	
	    	TextView textViewDetail = (TextView) welcomPageView.findViewById(R.id.textview_detail);
	    	textViewDetail.setText(mTextDetail[mViewLists.size()]);
	    	
			mViewLists.add(welcomPageView);
			mBitmapList.add(imgBmp);
		}
	} 	
	/**  
	 * Read a picture resource of the program uncompressed, using RGB_565 to reduce memory footprint
	 */
	public static Bitmap readBitMap(Context context, int resId)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha channel; a
		// sample size of 1 decodes at full resolution.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize = 1;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			// The finally block closes the stream even if decoding throws, and a failed close is
			// only logged.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				DebugLog.log("readBitMap close failed:" + e);
			}
		}
	}
 

    /**
     * Only detaches the view; it stays in mViewLists and is added again by instantiateItem.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mViewLists.get(position));
    }
 
    @Override
    public void finishUpdate(View container) {
    }
 
    @Override
    public int getCount() {
        if (mViewLists != null)
        {
            return mViewLists.size();
        }
        return 0;
    }
 
    @Override
    public Object instantiateItem(View container, int position)
    {
        ((ViewPager) container).addView(mViewLists.get(position), 0);
        // The page view itself is the key object, which isViewFromObject matches by identity.
        return mViewLists.get(position);
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }
 
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
 
    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is saved, so restoreState has nothing to restore.
        return null;
    }
 
    @Override
    public void startUpdate(View container) {
    }    
}
