package com.lanmetro.base.ui.widget.swipeview;

/**
 * Told when a swipe view opens or closes; isRight is true for the right side.
 */
public interface QBU_SwipeViewListener
{
	void onSwipeViewOpened(QBU_SwipeView swipeView, boolean isRight);

	void onSwipeViewClosed(QBU_SwipeView swipeView, boolean isRight);
}
