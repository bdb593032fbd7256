package com.lanmetro.base.ui.widget.swipeview;

import android.view.View;
import android.view.ViewGroup;

public class QBU_SwipeViewHelper
{
	/**
	 * Closes, animated, every open swipe view among the children of parent.
	 */
	public static void closeAllSwipeView(ViewGroup parent)
	{
		if (parent == null)
		{
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			QBU_SwipeView swipeView = findSwipeView(parent.getChildAt(i));
			if (swipeView != null && swipeView.isSwipeViewOpened())
			{
				swipeView.smoothCloseSwipeView();
			}
		}
	}

	/**
	 * The swipe view that view is or holds (first found, depth first), or null.
	 */
	public static QBU_SwipeView findSwipeView(View view)
	{
		if (view instanceof QBU_SwipeView)
		{
			return (QBU_SwipeView) view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				QBU_SwipeView found = findSwipeView(group.getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
