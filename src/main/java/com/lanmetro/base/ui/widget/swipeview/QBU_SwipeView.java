/*
 * Hosts a front view and optional left and right side views inflated from layout resources, and
 * slides them together horizontally by translationX to reveal a side view. init works out each
 * side's action and the overall swipe mode from attributes or constructor arguments. onLayout
 * parks the side views just outside the container's edges, and onSizeChanged sizes them from the
 * container width. Callers drive a drag through swipeMoving, which adds a delta to the base
 * translation and clamps it to each side's boundary; open and close calls either jump or animate
 * there. mSwipeOpened holds the open side, and swipeModeChanged reports changes to the
 * QBU_SwipeViewListener after jumps and after the front view's animation stops.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class QBU_SwipeView extends FrameLayout
{
	/**
	 * Overall swipe direction, derived in init from which sides have an action; a left action
	 * alone yields SWIPE_MODE_RIGHT and a right action alone yields SWIPE_MODE_LEFT.
	 */
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_LEFT = 2;
	public static final int SWIPE_MODE_RIGHT = 3;

	/**
	 * Which side is currently shown: LEFT means the views sit at the positive (left) boundary,
	 * RIGHT at the negative one.
	 */
	public static final int SWIPE_OPEN_NONE = 0;
	public static final int SWIPE_OPEN_LEFT = 1;
	public static final int SWIPE_OPEN_RIGHT = 2;

	/**
	 * Per-side action. init turns DISMISS into REVEAL when a side view exists and REVEAL into NONE
	 * when it does not, so DISMISS only survives on a side without a view and REVEAL only on a
	 * side with one.
	 */
	public static final int SWIPE_ACTION_NONE = 0;
	public static final int SWIPE_ACTION_REVEAL = 1;
	public static final int SWIPE_ACTION_DISMISS = 2;

	private Context mContext = null;
	private int mSwipeOpened = SWIPE_OPEN_NONE;
	private int mSwipeMode = SWIPE_MODE_NONE;
	private View mSwipeView = null;
	private View mSwipeLeftView = null;
	private View mSwipeRightView = null;
	/**
	 * Used as a divisor of the container width in onSizeChanged: 1 makes the side view full width
	 * and 3 a third of it; 0 or less keeps the inflated width.
	 */
	private int mSwipeLeftViewPercent = 1;
	private int mSwipeRightViewPercent = 1;
	private int mSwipeActionLeft = SWIPE_ACTION_NONE;
	private int mSwipeActionRight = SWIPE_ACTION_NONE;
	/**
	 * Duration in milliseconds for a slide across the full front width; animations scale it by the
	 * fraction of the width actually travelled. Zero or less is replaced in init by the platform
	 * short animation time.
	 */
	private int mSwipeAnimationTime = 0;
	/**
	 * Receives intercepted touches while mTouchEventEnabled is true; when null the FrameLayout
	 * default interception applies.
	 */
	private QBU_OnInterceptTouchListener mOnInterceptTouchListener = null;
	private boolean mTouchEventEnabled = true;
	private QBU_SwipeViewListener mSwipeViewListener = null;
	private boolean mSwipeModeEnabled = true;
	/**
	 * Translation of the front view when the current drag started; swipeMoving adds the drag delta
	 * to it. Refreshed only after a jump, a close, or the end or cancel of an animation.
	 */
	private float mBaseTranslationX = 0f;

	/**
	 * Pixel overlap between each side view and the front view: side views are laid out
	 * SLIDE_PADDING pixels inside the edges, and the boundaries stop SLIDE_PADDING short of the
	 * side view widths.
	 */
	private static final int SLIDE_PADDING = 2;
	/**
	 * Divisor for the reveal threshold in the getMiniWidth methods.
	 */
	private static final int MINI_SWAP_DENOMINATOR = 3;

	public QBU_SwipeView(Context context)
	{
		super(context);
		init(context, null);
	}

	public QBU_SwipeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public QBU_SwipeView(Context context, int viewSwipeLayout, int viewSwipeLeftLayout, int viewSwipeRightLayout)
	{
		super(context);
		init(context, null, viewSwipeLayout, viewSwipeLeftLayout, viewSwipeRightLayout);
	}

	/**
	 * Sets the actions and width divisors before init, which keeps them because no attributes are
	 * read; the animation time stays 0 here and so falls back to the platform default.
	 * shipActionLeft is the left action.
	 */
	public QBU_SwipeView(Context context, Boolean enableSwipeMode, int viewSwipeLayout, int viewSwipeLeftLayout, int shipActionLeft, int swipePercentLeft, int viewSwipeRightLayout, int swipeActionRight, int swipePercentRight)
	{
		super(context);

		mSwipeModeEnabled = enableSwipeMode;
		mSwipeActionLeft = shipActionLeft;
		mSwipeLeftViewPercent = swipePercentLeft;
		mSwipeActionRight = swipeActionRight;
		mSwipeRightViewPercent = swipePercentRight;
		init(context, null, viewSwipeLayout, viewSwipeLeftLayout, viewSwipeRightLayout);
	}

	public QBU_SwipeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public QBU_SwipeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// FrameLayout lays out all children first; the front view is then stretched over the whole
		// container and each side view is placed just outside one edge.
		super.onLayout(changed, l, t, r, b);
		
		int width = r - l;
		int height = b - t;

		if (mSwipeView != null)
		{
			mSwipeView.layout(0, 0, width, height);
		}

		if (mSwipeLeftView != null)
		{
			// The left view spans from minus its width plus SLIDE_PADDING to SLIDE_PADDING: a 360
			// px view ends at x=2, so only 2 px overlap the front view until it is translated.
			mSwipeLeftView.layout(-mSwipeLeftView.getWidth() + SLIDE_PADDING, 0, SLIDE_PADDING, height);
		}

		if (mSwipeRightView != null)
		{
			// The right view starts SLIDE_PADDING inside the right edge; with a container width of
			// 1080 and a 360 px view it spans 1078 to 1438.
			mSwipeRightView.layout(width - SLIDE_PADDING, 0, width + mSwipeRightView.getWidth() - SLIDE_PADDING, height);
		}

		// After a relayout the side widths may have changed, so an open state is reapplied with
		// force to move the views to the recomputed boundary.
		if (mSwipeOpened != SWIPE_MODE_NONE)
		{
			openSwipeView(mSwipeOpened, true);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (mSwipeView == null)
		{
			return;
		}

		// Use post to resize l'interieur of QBU_SwipeView
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// QBU_SwipeView을 화면에 표시하기 때문에 이곳에서 화면크기에 맞게 QBU_SwipeView의 크기를 조정한다.
				ViewGroup.LayoutParams params = mSwipeView.getLayoutParams();
				params.width = w;
				mSwipeView.setLayoutParams(params);
				mSwipeView.requestLayout();

				// SwipeLayout의 크기를 화면크기와 설정된 percent에 따라서 변경한다.
				if (mSwipeLeftView != null)
				{
					params = mSwipeLeftView.getLayoutParams();
					if (mSwipeLeftViewPercent > 0)
					{
						// The width is divided by the configured value: w=1080 with 3 gives 360.
						params.width = w / mSwipeLeftViewPercent;
					}
					// Side views always take the full container height.
					params.height = h;
					mSwipeLeftView.setLayoutParams(params);
				}

				if (mSwipeRightView != null)
				{
					params = mSwipeRightView.getLayoutParams();
					if (mSwipeRightViewPercent > 0)
					{
						params.width = w / mSwipeRightViewPercent;
					}
					params.height = h;
					mSwipeRightView.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * false makes onInterceptTouchEvent use the FrameLayout default even while an intercept
	 * listener is set; the listener itself is kept.
	 */
	public void setTouchEvent(boolean enable)
	{
		mTouchEventEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent)
	{
		if ((mOnInterceptTouchListener != null) && mTouchEventEnabled)
		{
			return mOnInterceptTouchListener.onInterceptTouchEvent(motionEvent);
		} else
		{
			return super.onInterceptTouchEvent(motionEvent);
		}
	}

	private void init(Context context, AttributeSet attrs)
	{
		init(context, attrs, 0, 0, 0);
	}

	/**
	 * Attribute values override anything a constructor stored in the fields, and the layout ids
	 * from attributes fall back to the ids passed in. mSwipeOpened is reset here, so every
	 * instance starts closed.
	 */
	private void init(Context context, AttributeSet attrs, int viewSwipeLayout, int viewSwipeLeftLayout, int viewSwipeRightLayout)
	{
		mContext = context;
		mSwipeOpened = SWIPE_OPEN_NONE;

		// Read the attribute
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.qbu_SwipeView);
			mSwipeModeEnabled = a.getBoolean(R.styleable.qbu_SwipeView_qbu_SwipeModeEnabled, true);
			mSwipeLeftViewPercent = a.getInt(R.styleable.qbu_SwipeView_qbu_SwipeLeftViewPercent, 1);
			mSwipeRightViewPercent = a.getInt(R.styleable.qbu_SwipeView_qbu_SwipeRightViewPercent, 1);
			mSwipeActionLeft = a.getInt(R.styleable.qbu_SwipeView_qbu_SwipeActionLeft, SWIPE_ACTION_NONE);
			mSwipeActionRight = a.getInt(R.styleable.qbu_SwipeView_qbu_SwipeActionRight, SWIPE_ACTION_NONE);
			mSwipeAnimationTime = a.getInt(R.styleable.qbu_SwipeView_qbu_SwipeAnimationTime, 0);

			// Get layout attribute id from attrs
			viewSwipeLayout = a.getResourceId(R.styleable.qbu_SwipeView_qbu_SwipeViewLayout, viewSwipeLayout != 0 ? viewSwipeLayout : 0);
			viewSwipeLeftLayout = a.getResourceId(R.styleable.qbu_SwipeView_qbu_SwipeLeftViewLayout, viewSwipeLeftLayout != 0 ? viewSwipeLeftLayout : 0);
			viewSwipeRightLayout = a.getResourceId(R.styleable.qbu_SwipeView_qbu_SwipeRightViewLayout, viewSwipeRightLayout != 0 ? viewSwipeRightLayout : 0);
			a.recycle();
		}

		// Check the layout id
		if (viewSwipeLayout <= 0)
		{
			throw new RuntimeException("You forgot the attributes qbu_SwipeViewLayout !!");
		}

		// Get the Animation Time
		if (mSwipeAnimationTime <= 0)
		{
			mSwipeAnimationTime = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		}

		// Inflate the Swipe layout
		LayoutInflater inflater = LayoutInflater.from(mContext);

		if (viewSwipeLeftLayout > 0)
		{
			// QBU_SwipeView의 왼쪽에서 사용하는 부가적인 view를 추가한다.
			mSwipeLeftView = inflater.inflate(viewSwipeLeftLayout, this, false);

			if (mSwipeLeftView == null)
			{
				throw new RuntimeException("Fail to inflate Swipe Left View !!");
			}

			// A side with its own view can only reveal it; dismiss is kept only on a side without
			// a view.
			if (mSwipeActionLeft == SWIPE_ACTION_DISMISS)
			{
				mSwipeActionLeft = SWIPE_ACTION_REVEAL;
			}

			// Slide padding
			mSwipeLeftView.setPadding(mSwipeLeftView.getPaddingLeft() + SLIDE_PADDING, mSwipeLeftView.getPaddingTop(), mSwipeLeftView.getPaddingRight(), mSwipeLeftView.getPaddingBottom());

			addView(mSwipeLeftView);
		} else
		{
			// There is no view to reveal on this side, so reveal is switched off; a dismiss action
			// stays.
			if (mSwipeActionLeft == SWIPE_ACTION_REVEAL)
			{
				mSwipeActionLeft = SWIPE_ACTION_NONE;
			}
		}

		if (viewSwipeRightLayout > 0)
		{
			// QBU_SwipeView의 오른쪽에서 사용하는 부가적인 view를 추가한다.
			mSwipeRightView = inflater.inflate(viewSwipeRightLayout, this, false);

			if (mSwipeRightView == null)
			{
				throw new RuntimeException("Fail to inflate Swipe Right View !!");
			}

			if (mSwipeActionRight == SWIPE_ACTION_DISMISS)
			{
				mSwipeActionRight = SWIPE_ACTION_REVEAL;
			}

			// Slide padding
			mSwipeRightView.setPadding(mSwipeRightView.getPaddingLeft() + SLIDE_PADDING, mSwipeRightView.getPaddingTop(), mSwipeRightView.getPaddingRight(), mSwipeRightView.getPaddingBottom());

			addView(mSwipeRightView);
		} else
		{
			if (mSwipeActionRight == SWIPE_ACTION_REVEAL)
			{
				mSwipeActionRight = SWIPE_ACTION_NONE;
			}
		}

		// Front of all, must be the last
		mSwipeView = inflater.inflate(viewSwipeLayout, this, false);

		if (mSwipeView == null)
		{
			throw new RuntimeException("Fail to inflate Swipe View !!");
		}

		// QBU_SwipeView에서 swipe로 이동할 실질적인 view를 추가한다.
		addView(mSwipeView);

		// According to the Swipe setting, to check the Swipe Mode.
		if ((mSwipeActionLeft != SWIPE_ACTION_NONE) && (mSwipeActionRight != SWIPE_ACTION_NONE))
		{
			mSwipeMode = SWIPE_MODE_BOTH;
		} else if ((mSwipeActionLeft != SWIPE_ACTION_NONE))
		{
			mSwipeMode = SWIPE_MODE_RIGHT;
		} else if ((mSwipeActionRight != SWIPE_ACTION_NONE))
		{
			mSwipeMode = SWIPE_MODE_LEFT;
		} else
		{
			mSwipeMode = SWIPE_MODE_NONE;
		}
	}

	/**
	 * Gives outside code FrameLayout's own interception, bypassing the delegation in
	 * onInterceptTouchEvent.
	 */
	public boolean callSuperOnInterceptTouchEvent(MotionEvent motionEvent)
	{
		return super.onInterceptTouchEvent(motionEvent);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	public void resetScrolling()
	{
		if (mOnInterceptTouchListener != null)
		{
			mOnInterceptTouchListener.resetScrolling();
		}
	}

	/**
	 * The listener is handed on only to an intercept listener that exists at this moment; one
	 * created later by enableSwipeViewTouchListenerBySelf is not given it here.
	 */
	public void setSwipeViewListener(QBU_SwipeViewListener swipeViewListener)
	{
		mSwipeViewListener = swipeViewListener;
		if (mOnInterceptTouchListener != null)
		{
			mOnInterceptTouchListener.setSwipeViewListener(swipeViewListener);
		}
	}

	/**
	 * false drops the intercept listener, so touches fall back to FrameLayout; true creates one
	 * through QBU_OnInterceptTouchListener.getInstance only if none is set, keeping an existing
	 * one.
	 */
	public void enableSwipeViewTouchListenerBySelf(boolean enable)
	{
		if (!enable)
		{
			mOnInterceptTouchListener = null;
		} else
		{
			// 필요하면 listener를 세팅해준다.
			if (mOnInterceptTouchListener == null)
			{
				mOnInterceptTouchListener = QBU_OnInterceptTouchListener.getInstance(mContext, this);
			}
		}
	}

	/**
	 * True only if swiping was not disabled and at least one side has an action.
	 */
	public boolean isSwipeModeEnabled()
	{
		return mSwipeModeEnabled && (mSwipeMode != SWIPE_MODE_NONE);
	}

	public void enableSwipeMode(boolean isEnabled)
	{
		mSwipeModeEnabled = isEnabled;
	}

	public int getSwipeMode()
	{
		return mSwipeMode;
	}

	public View getSwipeFrontView()
	{
		return mSwipeView;
	}

	public View getSwipeLeftView()
	{
		return mSwipeLeftView;
	}

	public View getSwipeRightView()
	{
		return mSwipeRightView;
	}

	/**
	 * Distance a drag must cover toward the left side for its action: a third of the left view
	 * width for reveal (360 px gives 120), the full front width for dismiss, and 0 when the side
	 * has no action. Reveal implies a left view, which init guarantees.
	 */
	public float getMiniWidthForSwipeLeft()
	{
		float miniWidth = 0;

		switch (getSwipeLeftAction())
		{
		case SWIPE_ACTION_REVEAL:
			// Reveal needs a swipe of 1/3 of the left view's width
			miniWidth = (mSwipeLeftView.getWidth() / (float) MINI_SWAP_DENOMINATOR);
			break;
		case SWIPE_ACTION_DISMISS:
			// 그 외의 모든 것들 (SWIPE_ACTION_DISMISS)
			miniWidth = mSwipeView.getWidth();
			break;
		}

		return miniWidth;
	}

	/**
	 * Same thresholds for the right side, read from the right view and the front view.
	 */
	public float getMiniWidthForSwipeRight()
	{
		float miniWidth = 0;

		switch (getSwipeRightAction())
		{
		case SWIPE_ACTION_REVEAL:
			// Reveal needs a swipe of 1/3 of the right view's width
			miniWidth = (mSwipeRightView.getWidth() / (float) MINI_SWAP_DENOMINATOR);
			break;
		case SWIPE_ACTION_DISMISS:
			// 그 외의 모든 것들 (SWIPE_ACTION_DISMISS)
			miniWidth = mSwipeView.getWidth();
			break;
		}

		return miniWidth;
	}

	/**
	 * SWIPE_MODE_NONE and SWIPE_OPEN_NONE are both 0, so this tests whether any side is open.
	 */
	public boolean isSwipeViewOpened()
	{
		return mSwipeOpened != SWIPE_MODE_NONE;
	}

	public int getSwipeViewOpenedType()
	{
		return mSwipeOpened;
	}

	/**
	 * Records the state only: the views are not moved and no listener is told. Values other than
	 * the three open constants are rejected with false. A recorded open side is moved into place
	 * by onLayout's forced reopen at the next layout.
	 */
	public boolean setSwipeViewOpenedType(int openType)
	{
		switch (openType)
		{
		case SWIPE_OPEN_NONE:
		case SWIPE_OPEN_LEFT:
		case SWIPE_OPEN_RIGHT:
			mSwipeOpened = openType;
			return true;
		}
		return false;
	}

	public int getSwipeLeftAction()
	{
		return mSwipeActionLeft;
	}

	public int getSwipeRightAction()
	{
		return mSwipeActionRight;
	}

	/**
	 * Positive translation that fully shows the left view: its width minus SLIDE_PADDING (360
	 * gives 358, moving it from -358..2 to 0..360); the front width is used when there is no left
	 * view. Returns 0 when swiping is disabled or the left side has no action, which pins drags
	 * and opens at 0.
	 */
	private int getSwipeLeftBoundary()
	{
		if (isSwipeActionEnabled() && (mSwipeActionLeft != SWIPE_ACTION_NONE))
		{
			return ((mSwipeLeftView != null) ? mSwipeLeftView : mSwipeView).getWidth() - SLIDE_PADDING;
		} else
		{
			return 0;
		}
	}

	/**
	 * Negative mirror of the left boundary: a 360 px right view gives -358, moving it from
	 * 1078..1438 to 720..1080 in a 1080 px container.
	 */
	private int getSwipeRightBoundary()
	{
		if (isSwipeActionEnabled() && (mSwipeActionRight != SWIPE_ACTION_NONE))
		{
			return -((mSwipeRightView != null) ? mSwipeRightView : mSwipeView).getWidth() + SLIDE_PADDING;
		} else
		{
			return 0;
		}
	}

	private boolean isSwipeActionEnabled()
	{
		return (mSwipeModeEnabled && ((mSwipeActionLeft != SWIPE_ACTION_NONE) || (mSwipeActionRight != SWIPE_ACTION_NONE)));
	}

	public int getSwipeAnimationTime()
	{
		return mSwipeAnimationTime;
	}

	public void setSwipeAnimationTime(int animationTime)
	{
		mSwipeAnimationTime = animationTime;
	}

	private void resetBaseTranslationX()
	{
		mBaseTranslationX = ViewHelper.getTranslationX(mSwipeView);
	}

	/**
	 * All three views get the same translation, so the side views stay attached to the front
	 * view's edges.
	 */
	private void swipe(int toX)
	{
		ViewHelper.setTranslationX(mSwipeView, toX);

		if (mSwipeLeftView != null)
		{
			ViewHelper.setTranslationX(mSwipeLeftView, toX);
		}

		if (mSwipeRightView != null)
		{
			ViewHelper.setTranslationX(mSwipeRightView, toX);
		}
	}

	/**
	 * Adds the drag delta to the base from the start of the drag and clamps it between the right
	 * and left boundaries: base 0, delta 500 and left boundary 358 give 358; delta -50 with no
	 * right action gives 0. The base is not updated here, so each call is measured from the same
	 * starting point.
	 */
	public void swipeMoving(float deltaX)
	{
		int swipeXLeft = getSwipeLeftBoundary();
		int swipeXRight = getSwipeRightBoundary();

		float x = deltaX + mBaseTranslationX;

		if (x > swipeXLeft)
		{
			x = swipeXLeft;
		} else if (x < swipeXRight)
		{
			x = swipeXRight;
		}

		// The cast truncates toward zero, so 12.7 becomes 12.
		swipe((int) x);
	}

	/**
	 * Callbacks for the smooth open and close methods; onAnimationEnd is also called directly when
	 * nothing needs animating or the request is refused.
	 */
	public interface OnSwipeAnimatorListener
	{
		public void onAnimationStart();

		public void onAnimationEnd();

		public void onAnimationCancel();
	}

	/**
	 * Attached only to the front view's animation, since the side views follow with the same
	 * target and duration. It carries the open state from before and after, so the swipe listener
	 * is told once the motion stops.
	 */
	public class MyAnimatorListenerAdapter extends AnimatorListenerAdapter
	{
		private boolean mOpened = false;
		private int mPreviousSwipeOpened = 0;
		private int mNewSwipeOpened = 0;
		private OnSwipeAnimatorListener mOnSwipeAnimatorListener = null;

		public MyAnimatorListenerAdapter(boolean opened, int previousSwipe, int newSwipe, OnSwipeAnimatorListener onSwipeAnimatorListener)
		{
			super();

			mOpened = opened;
			mPreviousSwipeOpened = previousSwipe;
			mNewSwipeOpened = newSwipe;
			mOnSwipeAnimatorListener = onSwipeAnimatorListener;
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			super.onAnimationCancel(animation);

			if (mOnSwipeAnimatorListener != null)
			{
				mOnSwipeAnimatorListener.onAnimationCancel();
			}

			// The translation where the animation stopped becomes the base for the next drag; then
			// the state change is reported with the values captured at start.
			resetBaseTranslationX();
			swipeModeChanged(mOpened, mPreviousSwipeOpened, mNewSwipeOpened);
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			super.onAnimationEnd(animation);

			if (mOnSwipeAnimatorListener != null)
			{
				mOnSwipeAnimatorListener.onAnimationEnd();
			}

			// As on cancel, the final translation becomes the drag base before the change is
			// reported.
			resetBaseTranslationX();
			swipeModeChanged(mOpened, mPreviousSwipeOpened, mNewSwipeOpened);
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
			super.onAnimationStart(animation);

			if (mOnSwipeAnimatorListener != null)
			{
				mOnSwipeAnimatorListener.onAnimationStart();
			}
		}
	}

	public void smoothCloseSwipeView()
	{
		smoothCloseSwipeView(null);
	}

	/**
	 * willOpen is true when the view is already closed or when the open side has an action; a
	 * recorded side without an action is left as it is, and only onAnimationEnd is called.
	 */
	public void smoothCloseSwipeView(OnSwipeAnimatorListener onSwipeAnimatorListener)
	{
		int previousSwipe = mSwipeOpened;
		boolean willOpen = false;

		switch (mSwipeOpened)
		{
		case SWIPE_OPEN_NONE:
			willOpen = true;
			break;
		case SWIPE_OPEN_LEFT:
			willOpen = (mSwipeActionLeft != SWIPE_ACTION_NONE);
			break;
		case SWIPE_OPEN_RIGHT:
			willOpen = (mSwipeActionRight != SWIPE_ACTION_NONE);
			break;
		}

		if (willOpen)
		{
			final float currentTranslationX = ViewHelper.getTranslationX(mSwipeView);
			final float currentTargetTranslationX = 0f;

			// The state becomes closed before the animation runs, so isSwipeViewOpened is already
			// false while the views slide back.
			mSwipeOpened = SWIPE_OPEN_NONE;

			if (currentTranslationX != currentTargetTranslationX)
			{
				// 이동 시킬 거리에 비례하여 animation 시간을 계산
				float swipeRatio = Math.abs(currentTargetTranslationX - currentTranslationX) / (float) mSwipeView.getWidth();
				long duration = (long) Math.abs(mSwipeAnimationTime * swipeRatio);

				// The swipe view's Close Animation
				ViewPropertyAnimator.animate(mSwipeView).translationX(currentTargetTranslationX).setDuration(duration).setListener(new MyAnimatorListenerAdapter(false, previousSwipe, mSwipeOpened, onSwipeAnimatorListener));

				// The swipe left view's Close Animation
				if (mSwipeLeftView != null)
				{
					ViewPropertyAnimator.animate(mSwipeLeftView).translationX(currentTargetTranslationX).setDuration(duration);
				}

				// The swipe right view's Close Animation
				if (mSwipeRightView != null)
				{
					ViewPropertyAnimator.animate(mSwipeRightView).translationX(currentTargetTranslationX).setDuration(duration);
				}
			}
			// StartVal == TargetVal
			else
			{
				// Already at 0: nothing is animated and the swipe listener is not called, only
				// onAnimationEnd.
				if (onSwipeAnimatorListener != null)
				{
					onSwipeAnimatorListener.onAnimationEnd();
				}
			}
		}
		// willOpen == false
		else
		{
			if (onSwipeAnimatorListener != null)
			{
				onSwipeAnimatorListener.onAnimationEnd();
			}
		}
	}

	public void smoothOpenSwipeView(final int openType)
	{
		smoothOpenSwipeView(openType, null);
	}

	/**
	 * Only LEFT and RIGHT are accepted; any other value, or a side without an action, just calls
	 * onAnimationEnd.
	 */
	public void smoothOpenSwipeView(final int openType, OnSwipeAnimatorListener onSwipeAnimatorListener)
	{
		if ((openType == SWIPE_OPEN_LEFT) || (openType == SWIPE_OPEN_RIGHT))
		{
			int previousSwipe = mSwipeOpened;
			boolean willOpen = false;
			float currentTranslationX = ViewHelper.getTranslationX(mSwipeView);
			float currentTargetTranslationX = 0f;

			switch (openType)
			{
			case SWIPE_OPEN_LEFT:
				willOpen = (mSwipeActionLeft != SWIPE_ACTION_NONE);
				if (willOpen)
				{
					// The target is the boundary, which is 0 when swipe mode is disabled even
					// though the side has an action.
					currentTargetTranslationX = getSwipeLeftBoundary();
				}
				break;
			case SWIPE_OPEN_RIGHT:
				willOpen = (mSwipeActionRight != SWIPE_ACTION_NONE);
				if (willOpen)
				{
					currentTargetTranslationX = getSwipeRightBoundary();
				}
				break;
			}

			if (willOpen)
			{
				// The state is set before animating. If this side was already open, the swipe
				// listener is not called, because the previous and new states match.
				mSwipeOpened = openType;

				// 이동 시킬 거리에 비례하여 animation 시간을 계산
				float swipeRatio = Math.abs(currentTargetTranslationX - currentTranslationX) / (float) mSwipeView.getWidth();
				long duration = (long) Math.abs(mSwipeAnimationTime * swipeRatio);

				// The swipe view's Open Animation
				ViewPropertyAnimator.animate(mSwipeView).translationX(currentTargetTranslationX).setDuration(duration).setListener(new MyAnimatorListenerAdapter(true, previousSwipe, mSwipeOpened, onSwipeAnimatorListener));

				// The swipe left view's Open Animation
				if (mSwipeLeftView != null)
				{
					ViewPropertyAnimator.animate(mSwipeLeftView).translationX(currentTargetTranslationX).setDuration(duration);
				}

				// The swipe right view's Open Animation
				if (mSwipeRightView != null)
				{
					ViewPropertyAnimator.animate(mSwipeRightView).translationX(currentTargetTranslationX).setDuration(duration);
				}
			}
			// willOpen == false
			else
			{
				if (onSwipeAnimatorListener != null)
				{
					onSwipeAnimatorListener.onAnimationEnd();
				}
			}
		}
		// Bad openType parameters
		else
		{
			if (onSwipeAnimatorListener != null)
			{
				onSwipeAnimatorListener.onAnimationEnd();
			}
		}
	}

	/**
	 * Jumps to 0 at once, makes that position the drag base, and reports a close if a side was
	 * open.
	 */
	public void closeSwipeView()
	{
		int previousSwipe = mSwipeOpened;
		mSwipeOpened = SWIPE_OPEN_NONE;
		swipe(0);
		resetBaseTranslationX();
		swipeModeChanged(false, previousSwipe, mSwipeOpened);
	}

	public boolean openSwipeView(final int openType)
	{
		return openSwipeView(openType, false);
	}

	/**
	 * Jumps to the side's boundary. Without force, a request for the side already open returns
	 * true and does nothing; onLayout passes force to reapply the translation after sizes change.
	 * Returns false for other types or for a side without an action, leaving the state unchanged.
	 */
	private boolean openSwipeView(final int openType, boolean force)
	{
		if ((openType == SWIPE_OPEN_LEFT) || (openType == SWIPE_OPEN_RIGHT))
		{
			if (!force && (mSwipeOpened == openType))
			{
				return true;
			}

			int previousSwipe = mSwipeOpened;

			switch (openType)
			{
			case SWIPE_OPEN_LEFT:
				if (mSwipeActionLeft == SWIPE_ACTION_NONE)
				{
					return false;
				}
				mSwipeOpened = openType;
				swipe(getSwipeLeftBoundary());
				resetBaseTranslationX();
				swipeModeChanged(true, previousSwipe, mSwipeOpened);
				return true;
			case SWIPE_OPEN_RIGHT:
				if (mSwipeActionRight == SWIPE_ACTION_NONE)
				{
					return false;
				}
				mSwipeOpened = openType;
				swipe(getSwipeRightBoundary());
				resetBaseTranslationX();
				swipeModeChanged(true, previousSwipe, mSwipeOpened);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports only real changes, and only when a listener is set. The boolean tells whether the
	 * right side is involved: the new side on open, the previous side on close. Switching straight
	 * from one side to the other reports only an open.
	 */
	private void swipeModeChanged(boolean opened, int previousSwipe, int newSwipe)
	{
		if ((mSwipeViewListener != null) && (previousSwipe != newSwipe))
		{
			if (opened)
			{
				mSwipeViewListener.onSwipeViewOpened(this, (newSwipe == SWIPE_OPEN_RIGHT));
			} else
			{
				mSwipeViewListener.onSwipeViewClosed(this, (previousSwipe == SWIPE_OPEN_RIGHT));
			}
		}
	}
}
