/*
 * Wraps ListView so that its touch-interception decision goes to a QBU_OnInterceptTouchListener,
 * which each constructor creates through init. That listener reaches the stock ListView behaviour
 * through callSuperOnInterceptTouchEvent. setTouchEvent(false) bypasses the listener entirely.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class QBU_SwipeListView extends ListView
{
	/**
	 * This stays null when getInstance cannot build the listener; every use checks for that.
	 */
	private QBU_OnInterceptTouchListener mOnInterceptTouchListener = null;	
	private boolean mTouchEventEnabled = true;	
	
	//-------------------------------------------------------------------------
	public QBU_SwipeListView(Context context)
	{
		super(context);
		init(context);
	}

	public QBU_SwipeListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public QBU_SwipeListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The lint suppression covers the four-argument super constructor, which exists only on newer
	 * platform levels.
	 */
	@SuppressLint("NewApi")
	public QBU_SwipeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	//-------------------------------------------------------------------------
	private void init(Context context)
	{
		mOnInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(context, this);
	}	
	
	//-------------------------------------------------------------------------
	public void setTouchEvent(boolean touchEventEnabled)
	{
		mTouchEventEnabled = touchEventEnabled;
	}
		
	//-------------------------------------------------------------------------
	// Lets the swipe intercept listener decide while touch handling is enabled.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Turning touch events off switches to plain ListView interception but leaves the
		// listener's gesture state as it was.
		if(mOnInterceptTouchListener != null && mTouchEventEnabled)
		{
			return (mOnInterceptTouchListener.onInterceptTouchEvent(event));
		}
		return super.onInterceptTouchEvent(event);		
	}
	
	//-------------------------------------------------------------------------	
	public boolean callSuperOnInterceptTouchEvent(MotionEvent ev)
	{
		// Public so the intercept listener can reach ListView's own logic without re-entering the
		// override above.
		return super.onInterceptTouchEvent(ev);		
	}

	//-------------------------------------------------------------------------	
	public void resetScrolling()
	{
		// Returns the listener to rest, which ends a horizontal swipe that would otherwise keep
		// capturing every later event.
		if(mOnInterceptTouchListener != null)
			mOnInterceptTouchListener.resetScrolling();
	}

	//-------------------------------------------------------------------------
	public void setSwipeViewListener(QBU_SwipeViewListener swipeViewListener)
	{
		if(mOnInterceptTouchListener != null)
			mOnInterceptTouchListener.setSwipeViewListener(swipeViewListener);
	}
	
	//-------------------------------------------------------------------------
}
