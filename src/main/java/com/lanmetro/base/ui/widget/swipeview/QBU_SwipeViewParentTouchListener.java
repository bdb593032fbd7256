/*
 * Follows one touch sequence at a time. ACTION_DOWN picks the swipe view under the finger and
 * closes the others. ACTION_MOVE passes it the horizontal distance from the down point once past
 * the touch slop. ACTION_UP or ACTION_CANCEL settles it open or closed and resets the parent's
 * scrolling state. Events are consumed only during a drag, so taps and vertical scrolls still
 * reach the parent, and the scroll listener factories close open rows when the user starts
 * dragging the list.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags the swipe view under the finger for its parent (a list, a recycler view or a swipe view
 * itself). On release the view opens to the side it was dragged past that side's minimum width
 * (QBU_SwipeView.getMiniWidthForSwipeLeft/Right), else it closes. Touching another row, or
 * scrolling the list, closes the open rows. Open and close are reported to the
 * QBU_SwipeViewListener.
 */
public class QBU_SwipeViewParentTouchListener implements View.OnTouchListener
{
	private final ViewGroup mParentView;
	private QBU_SwipeViewListener mSwipeViewListener = null;
	/**
	 * Set on down only when swipe mode is enabled; while null, move and up ignore the gesture.
	 */
	private QBU_SwipeView mTouchedView = null;
	/**
	 * The drag distance is measured from here, not from the previous move.
	 */
	private float mDownX = 0;
	/**
	 * Becomes true once the finger passes the touch slop and stays so until up or cancel.
	 */
	private boolean mMoved = false;
	private final int mTouchSlop;

	private QBU_SwipeViewParentTouchListener(Context context, ViewGroup parentView)
	{
		mParentView = parentView;
		mTouchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Returns null for a null context or parent, so callers must check the result before using it.
	 */
	public static QBU_SwipeViewParentTouchListener getInstance(Context context, ViewGroup parentView)
	{
		if (context == null || parentView == null)
		{
			return null;
		}
		return new QBU_SwipeViewParentTouchListener(context, parentView);
	}

	public void setSwipeViewListener(QBU_SwipeViewListener swipeViewListener)
	{
		mSwipeViewListener = swipeViewListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				QBU_SwipeView touched = findSwipeViewAt(event.getX(), event.getY());
				// Runs before the enabled check, so touching any row, even one with swiping
				// disabled, closes the others, and touching empty space closes all of them.
				closeOpenedItemsExcept(touched);
				mTouchedView = (touched != null && touched.isSwipeModeEnabled()) ? touched : null;
				mDownX = event.getX();
				mMoved = false;
				// Returns false so the parent still handles the down event.
				return false;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (mTouchedView == null)
				{
					return false;
				}
				float deltaX = event.getX() - mDownX;
				// For example, with a slop of 16 px, a 10 px move leaves mMoved false and returns
				// false; at 20 px the drag starts and swipeMoving gets the full 20, not 4.
				if (!mMoved && Math.abs(deltaX) > mTouchSlop)
				{
					mMoved = true;
				}
				if (mMoved)
				{
					mTouchedView.swipeMoving(deltaX);
					return true;
				}
				return false;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				boolean handled = false;
				// A tap without movement leaves the view as it was and returns false.
				if (mTouchedView != null && mMoved)
				{
					settle(mTouchedView);
					handled = true;
				}
				mTouchedView = null;
				mMoved = false;
				resetParentScrolling();
				return handled;
			}
		}
		return false;
	}

	/**
	 * Opens or closes swipeView after a drag, from how far its front view was moved.
	 */
	private void settle(QBU_SwipeView swipeView)
	{
		View front = swipeView.getSwipeFrontView();
		// A positive translation means the front view was dragged right, which opens the left side
		// here.
		float translationX = front != null ? front.getTranslationX() : 0;
		int previous = swipeView.getSwipeViewOpenedType();
		// For example, with a minimum left width of 120, a translation of 150 opens the left side
		// and 80 closes it; a side whose action is NONE never opens.
		if (translationX > 0 && swipeView.getSwipeLeftAction() != QBU_SwipeView.SWIPE_ACTION_NONE
				&& translationX >= swipeView.getMiniWidthForSwipeLeft())
		{
			swipeView.smoothOpenSwipeView(QBU_SwipeView.SWIPE_OPEN_LEFT);
		} else if (translationX < 0 && swipeView.getSwipeRightAction() != QBU_SwipeView.SWIPE_ACTION_NONE
				&& -translationX >= swipeView.getMiniWidthForSwipeRight())
		{
			swipeView.smoothOpenSwipeView(QBU_SwipeView.SWIPE_OPEN_RIGHT);
		} else
		{
			swipeView.smoothCloseSwipeView();
		}
		// Compares the type before and after, so a release that leaves the row in the same state
		// reports nothing.
		notifyChanged(swipeView, previous, swipeView.getSwipeViewOpenedType());
	}

	private void notifyChanged(QBU_SwipeView swipeView, int previous, int current)
	{
		if (mSwipeViewListener == null || previous == current)
		{
			return;
		}
		if (current == QBU_SwipeView.SWIPE_OPEN_NONE)
		{
			// For a close, the side comes from the previous state because the current one is NONE.
			mSwipeViewListener.onSwipeViewClosed(swipeView, previous == QBU_SwipeView.SWIPE_OPEN_RIGHT);
		} else
		{
			mSwipeViewListener.onSwipeViewOpened(swipeView, current == QBU_SwipeView.SWIPE_OPEN_RIGHT);
		}
	}

	private QBU_SwipeView findSwipeViewAt(float x, float y)
	{
		if (mParentView instanceof QBU_SwipeView)
		{
			// A swipe view that is its own parent is always the target, wherever the touch lands.
			return (QBU_SwipeView) mParentView;
		}
		Rect rect = new Rect();
		// Walks children from last to first, so the child drawn on top wins where hit rects
		// overlap; a hit on a child that holds no swipe view gives null.
		for (int i = mParentView.getChildCount() - 1; i >= 0; i--)
		{
			View child = mParentView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains((int) x, (int) y))
			{
				return QBU_SwipeViewHelper.findSwipeView(child);
			}
		}
		return null;
	}

	private void closeOpenedItemsExcept(QBU_SwipeView keep)
	{
		if (mParentView instanceof QBU_SwipeView)
		{
			return;
		}
		for (int i = 0; i < mParentView.getChildCount(); i++)
		{
			QBU_SwipeView swipeView = QBU_SwipeViewHelper.findSwipeView(mParentView.getChildAt(i));
			if (swipeView != null && swipeView != keep && swipeView.isSwipeViewOpened())
			{
				int previous = swipeView.getSwipeViewOpenedType();
				swipeView.smoothCloseSwipeView();
				// Reports NONE directly rather than reading the state back after the close call.
				notifyChanged(swipeView, previous, QBU_SwipeView.SWIPE_OPEN_NONE);
			}
		}
	}

	public void closeAllOpenedSwipeViewItems()
	{
		if (mParentView instanceof QBU_SwipeView)
		{
			QBU_SwipeView swipeView = (QBU_SwipeView) mParentView;
			if (swipeView.isSwipeViewOpened())
			{
				int previous = swipeView.getSwipeViewOpenedType();
				swipeView.smoothCloseSwipeView();
				notifyChanged(swipeView, previous, QBU_SwipeView.SWIPE_OPEN_NONE);
			}
			return;
		}
		// A null keep closes every open row.
		closeOpenedItemsExcept(null);
	}

	private void resetParentScrolling()
	{
		if (mParentView instanceof QBU_SwipeListView)
		{
			((QBU_SwipeListView) mParentView).resetScrolling();
		} else if (mParentView instanceof QBU_SwipeRecyclerView)
		{
			((QBU_SwipeRecyclerView) mParentView).resetScrolling();
		} else if (mParentView instanceof QBU_SwipeView)
		{
			((QBU_SwipeView) mParentView).resetScrolling();
		}
	}

	public AbsListView.OnScrollListener makeListViewScrollListener()
	{
		return new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Closes rows only when the user starts a touch scroll, not on a fling or on idle.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					closeAllOpenedSwipeViewItems();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		};
	}

	public RecyclerView.OnScrollListener makeRecyclerViewScrollListener()
	{
		return new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				// Closes rows only when the user starts dragging, not while settling or idle.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
				{
					closeAllOpenedSwipeViewItems();
				}
			}
		};
	}
}
