/*
 * Wraps RecyclerView so that touch interception goes to a QBU_OnInterceptTouchListener, which each
 * constructor creates through init. The listener calls back through callSuperOnInterceptTouchEvent
 * for the stock behaviour. requestLayout also posts one direct layout pass of the view at its
 * current bounds.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class QBU_SwipeRecyclerView extends RecyclerView
{
	private QBU_OnInterceptTouchListener mOnInterceptTouchListener = null;	
	private boolean mTouchEventEnabled = true;	
	/**
	 * True while a posted layout pass is waiting; three requestLayout calls before the message
	 * loop runs still post only one runnable.
	 */
	boolean mRequestedLayout = false;
	
	//-------------------------------------------------------------------------
	public QBU_SwipeRecyclerView(Context context)
	{
		super(context);
		init(context);
	}

	public QBU_SwipeRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public QBU_SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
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
		// Turning touch events off falls back to plain RecyclerView interception and leaves the
		// listener's gesture state untouched.
		if(mOnInterceptTouchListener != null && mTouchEventEnabled)
		{
			return (mOnInterceptTouchListener.onInterceptTouchEvent(event));
		}
		return super.onInterceptTouchEvent(event);		
	}
	
	//-------------------------------------------------------------------------	
	public boolean callSuperOnInterceptTouchEvent(MotionEvent ev)
	{
		// Public so the intercept listener can reach RecyclerView's own logic without calling the
		// override above, which would loop back into it.
		return super.onInterceptTouchEvent(ev);		
	}

	//-------------------------------------------------------------------------	
	public void resetScrolling()
	{
		// Returns the listener to rest, which ends a horizontal swipe that would otherwise keep
		// capturing each later event.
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
	public void closeAllOpenedSwipeViewItems()
	{
		// Passed to the parent touch listener, and does nothing when the listener could not be
		// created.
		if(mOnInterceptTouchListener != null)
			mOnInterceptTouchListener.closeAllOpenedSwipeViewItems();
	}
	//-------------------------------------------------------------------------
	@Override
	public void requestLayout()
	{
		// The normal request still runs first; the posted pass is extra to it.
		super.requestLayout();
		if(mRequestedLayout == false)
		{
			mRequestedLayout = true;
			this.post(new Runnable()
			{
				@SuppressLint("WrongCall")
				@Override
				public void run()
				{
					// The flag is cleared before laying out, so a requestLayout raised during this
					// pass can post another one.
					mRequestedLayout = false;
					// Run the pending layout pass right away.
					QBU_SwipeRecyclerView.this.layout(getLeft(), getTop(), getRight(), getBottom());
					// onLayout is called directly with changed set to false, which is why the lint
					// warning is suppressed.
					QBU_SwipeRecyclerView.this.onLayout(false, getLeft(), getTop(), getRight(), getBottom());
				}
			});
			
			
		}
	}
}
