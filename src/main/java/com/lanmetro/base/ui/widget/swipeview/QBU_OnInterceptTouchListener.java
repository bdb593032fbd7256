/*
 * Decides whether a touch gesture on a swipe list, swipe recycler or swipe view becomes a vertical
 * scroll that the host intercepts, or a horizontal swipe that is forwarded to a shared
 * QBU_SwipeViewParentTouchListener. getInstance builds that parent listener first, and
 * setSwipeViewParentTouchListener installs it as the host's touch listener and, for lists, as its
 * scroll listener. The host then sends its onInterceptTouchEvent calls here. The mTouchState field
 * tracks one gesture: ACTION_DOWN sets it to rest, and a move past the system touch slop sets it
 * to horizontal or vertical. Cases this class does not decide go to the host's superclass logic
 * through callParentOnInterceptTouchEvent.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

public class QBU_OnInterceptTouchListener
{
	// Touch events are not being actively dispatched.
	private static final int TOUCH_STATE_REST = 0;

	// The user is scrolling horizontally so delegates touch events to the swipe view
	// parent.
	private static final int TOUCH_STATE_SCROLLING_X = 1;

	// The user is scrolling vertically so delegates touch events to the super listener view
	private static final int TOUCH_STATE_SCROLLING_Y = 2;

	/**
	 * Once this is SCROLLING_X, each later intercept call returns before the action switch, so
	 * neither ACTION_DOWN nor ACTION_CANCEL resets it; only resetScrolling does.
	 */
	private int					mTouchState			= TOUCH_STATE_REST;
	private Context mContext = null;
	private ViewGroup mParentView = null;
	private QBU_SwipeViewParentTouchListener mSwipeViewParentTouchListener = null;
	
	/**
	 * System touch slop in pixels; a move must go further than this on an axis before a direction
	 * is chosen.
	 */
	private int					mTouchSlop				= 0;
	/**
	 * Set on ACTION_DOWN and again after each move past the slop, so distances are measured from
	 * the last accepted point, not from where the gesture began.
	 */
	private float				mLastMotionX			= 0;
	private float				mLastMotionY			= 0;

	//-------------------------------------------------------------------------
	public QBU_OnInterceptTouchListener(Context context, ViewGroup parentView)
	{
		mContext = context;
		mParentView = parentView;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	//-------------------------------------------------------------------------
	public static QBU_OnInterceptTouchListener getInstance(Context context, ViewGroup parentView)
	{
		// Returns null when an input is missing or the parent listener cannot be built, which is
		// why the host views null-check this field before each use.
		if(context == null || parentView == null)
		{
			return null;
		}
		
		QBU_SwipeViewParentTouchListener swipeViewParentTouchListener = QBU_SwipeViewParentTouchListener.getInstance(context, parentView);
		if(swipeViewParentTouchListener == null)
		{
			return null;
		}
		
		QBU_OnInterceptTouchListener ret = new QBU_OnInterceptTouchListener(context, parentView);
		ret.setSwipeViewParentTouchListener(swipeViewParentTouchListener);
		return ret;
	}
	
	//-------------------------------------------------------------------------
	private boolean callParentOnInterceptTouchEvent(MotionEvent ev)
	{
		// Calls the host's superclass logic instead of its onInterceptTouchEvent, because that
		// override would call straight back into this listener; an unrecognised host gets false.
		if(mParentView instanceof QBU_SwipeListView)
		{
			return ((QBU_SwipeListView)mParentView).callSuperOnInterceptTouchEvent(ev);
		}
		else
		if(mParentView instanceof QBU_SwipeRecyclerView)
		{
			return ((QBU_SwipeRecyclerView)mParentView).callSuperOnInterceptTouchEvent(ev);
		}
		else
		if(mParentView instanceof QBU_SwipeView)
		{
			return ((QBU_SwipeView)mParentView).callSuperOnInterceptTouchEvent(ev);
		}
		
		return false;		
	}
	
	//-------------------------------------------------------------------------
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int action = MotionEventCompat.getActionMasked(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		
		// A disabled host skips all swipe handling and gets the superclass decision.
		if (mParentView.isEnabled())
		{
			// While a horizontal swipe is in progress, the parent touch listener's return value
			// alone decides whether the host intercepts.
			if(mTouchState == TOUCH_STATE_SCROLLING_X)
			{
Log.d("SwipeTest", "onInterceptTouchEvent: touchState == TOUCH_STATE_SCROLLING_X");
				return mSwipeViewParentTouchListener.onTouch(mParentView, ev);
			}
			
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
Log.d("SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_DOWN");
					// The superclass and the parent listener both receive the down event, but
					// their results are discarded; returning false leaves the down event with the
					// children.
					callParentOnInterceptTouchEvent(ev);
					mSwipeViewParentTouchListener.onTouch(mParentView, ev);
					mTouchState = TOUCH_STATE_REST;
					mLastMotionX = x;
					mLastMotionY = y;					
					return false;

				case MotionEvent.ACTION_MOVE:
					// With a slop of 8, a move of 12 px sideways and 3 px down sets SCROLLING_X
					// and returns false, so the next event takes the early branch; only a vertical
					// result intercepts here.
					checkInMoving(x, y);
Log.d("SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_MOVE, touchState == TOUCH_STATE_SCROLLING_Y =>" + (mTouchState == TOUCH_STATE_SCROLLING_Y));					
					return mTouchState == TOUCH_STATE_SCROLLING_Y;

				case MotionEvent.ACTION_UP:
Log.d("SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_UP, touchState == TOUCH_STATE_SCROLLING_Y =>" + (mTouchState == TOUCH_STATE_SCROLLING_Y));
					// The parent listener also receives the up event, so it can finish whatever
					// the down event started.
					mSwipeViewParentTouchListener.onTouch(mParentView, ev);
					return mTouchState == TOUCH_STATE_SCROLLING_Y;
					
				case MotionEvent.ACTION_CANCEL:
Log.d("SwipeTest", "onInterceptTouchEvent: MotionEvent.ACTION_CANCEL");
					// The state is reset, and then the cancel event falls through to the
					// superclass.
					mTouchState = TOUCH_STATE_REST;
					break;
					
				default:
Log.d("SwipeTest", "onInterceptTouchEvent: MotionEvent.???????");
					break;
			}
		}

		return callParentOnInterceptTouchEvent(ev);
	}

	//-------------------------------------------------------------------------
	private void checkInMoving(float x, float y)
	{
		// The vertical test runs second, so a move of 10 px on both axes with a slop of 8 ends as
		// SCROLLING_Y. If neither axis passes the slop, the state and the reference point stay as
		// they were.
		int xDiff = (int) Math.abs(x - mLastMotionX);
		int yDiff = (int) Math.abs(y - mLastMotionY);

		boolean xMoved = xDiff > mTouchSlop;
		boolean yMoved = yDiff > mTouchSlop;

		if (xMoved)
		{
			mTouchState = TOUCH_STATE_SCROLLING_X;
			mLastMotionX = x;
			mLastMotionY = y;
		}

		if (yMoved)
		{
			mTouchState = TOUCH_STATE_SCROLLING_Y;
			mLastMotionX = x;
			mLastMotionY = y;
		}
		
	}	
	
	//-------------------------------------------------------------------------
	public void resetScrolling()
	{
Log.d("SwipeTest", "resetScrolling");		
		mTouchState = TOUCH_STATE_REST;
	}

	//-------------------------------------------------------------------------
	public void setSwipeViewParentTouchListener(QBU_SwipeViewParentTouchListener listener)
	{
		// Nothing happens without a host. List and recycler hosts also get a scroll listener made
		// by the parent listener; on a RecyclerView it is added rather than replaced, so repeated
		// calls stack scroll listeners.
		if(mParentView == null)
			return;
		
		mSwipeViewParentTouchListener = listener;
		if(mParentView instanceof AbsListView)
		{
			((AbsListView)mParentView).setOnTouchListener(mSwipeViewParentTouchListener);
			((AbsListView)mParentView).setOnScrollListener(mSwipeViewParentTouchListener.makeListViewScrollListener());
		}
		else
		if(mParentView instanceof RecyclerView)
		{			
			((RecyclerView)mParentView).setOnTouchListener(mSwipeViewParentTouchListener);
			((RecyclerView)mParentView).addOnScrollListener(mSwipeViewParentTouchListener.makeRecyclerViewScrollListener());
		}
		else
		if(mParentView instanceof QBU_SwipeView)
		{
			((QBU_SwipeView)mParentView).setOnTouchListener(mSwipeViewParentTouchListener);
		}
	}

	//-------------------------------------------------------------------------
	public void setSwipeViewListener(QBU_SwipeViewListener swipeViewListener)
	{
		// This does nothing until a parent listener has been set.
		if(mSwipeViewParentTouchListener != null)
			mSwipeViewParentTouchListener.setSwipeViewListener(swipeViewListener);
	}

	//-------------------------------------------------------------------------
	public void closeAllOpenedSwipeViewItems()
	{
		if(mSwipeViewParentTouchListener != null)
			mSwipeViewParentTouchListener.closeAllOpenedSwipeViewItems();
	}
}
