/*
 * Keeps mLoadedViews, a window of at most 2 * sideBuffer + 1 adapter views laid side by side one
 * screen wide each, and scrolls over them with a Scroller. Touch handling drags the window and
 * snaps to a page. When the snap ends, computeScroll commits mCurrentScreen and postViewSwitched
 * shifts the window, handing views that fall out on one side to the adapter to refill the other,
 * then jumps the scroll so the same view stays shown. mCurrentAdapterIndex is the shown adapter
 * position and mCurrentBufferIndex its place in the window; their difference converts scroll
 * offsets for the indicator.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.galdemex.qcard.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Horizontal pager showing one adapter view per screen. Only the current view and sidebuffer
 * views on each side are kept as children; the rest are made as the user moves. With
 * startAutoFlowTimer() it moves on by itself every setTimeSpan() milliseconds.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Called after each change of the shown page.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling speed in px per second above which a release moves one page instead of snapping to the
	 * nearest.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int MSG_AUTO_FLOW = 1;

	/**
	 * Loaded views in adapter order; it matches the child order, as views are added at the same
	 * end of both.
	 */
	private LinkedList<View> mLoadedViews = new LinkedList<View>();
	private int mCurrentBufferIndex;
	private int mCurrentAdapterIndex;
	/**
	 * Views kept on each side of the current one; the default 2 allows up to five children.
	 */
	private int mSideBuffer = 2;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private int mCurrentScreen;
	/**
	 * Target of a running snap, or INVALID_SCREEN; computeScroll commits it only after the
	 * Scroller finishes.
	 */
	private int mNextScreen = INVALID_SCREEN;
	/**
	 * Pages moved by the last snap, counted in buffer screens; its sign tells postViewSwitched
	 * which way to shift.
	 */
	private int mLastScrollDirection;
	private ViewSwitchListener mViewSwitchListener;
	private FlowIndicator mIndicator;
	private Adapter mAdapter;
	private DataSetObserver mDataSetObserver;
	private long mTimeSpan = 3000;
	private boolean mAutoFlow;

	/**
	 * Bound to the main looper so auto-advance runs on the UI thread; each tick re-posts the next
	 * while mAutoFlow is set.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_AUTO_FLOW || !mAutoFlow) {
				return;
			}
			// Skips the step while the user is dragging or nothing is loaded, but keeps the timer
			// going; on the last loaded view snapToScreen clamps the target to the current screen,
			// so the flow stays put.
			if (mTouchState == TOUCH_STATE_REST && getChildCount() > 0) {
				snapToScreen(mCurrentScreen + 1);
			}
			sendEmptyMessageDelayed(MSG_AUTO_FLOW, mTimeSpan);
		}
	};

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, int sideBuffer) {
		super(context);
		mSideBuffer = sideBuffer;
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		mSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 2);
		a.recycle();
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		// Removes any queued tick first, so calling this twice does not double the pace.
		mHandler.removeMessages(MSG_AUTO_FLOW);
		mHandler.sendEmptyMessageDelayed(MSG_AUTO_FLOW, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mAutoFlow = false;
		mHandler.removeMessages(MSG_AUTO_FLOW);
	}

	/**
	 * The number of views the adapter offers.
	 */
	public int getViewsCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Every child is forced to exactly this view's width, which makes one child one
			// screen.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Without an exact height the flow takes its tallest child's height.
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// keep the current page in view once the width is known
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			scrollTo(mCurrentScreen * (r - l), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		trackTouch(ev);
		// Takes the gesture from the children once a drag has begun.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		trackTouch(ev);
		return true;
	}

	// shared by both touch callbacks: follows a drag and snaps to a page when it ends
	private void trackTouch(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// A touch during a snap stops the scroll at its current offset.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only after the finger moves further than the system touch slop
			// horizontally.
			if ((int) Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				scrollByDelta(x);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Only a real drag snaps on release; a plain tap leaves the page where it is.
				finishTouch();
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture settles on whichever page is nearer.
			snapToDestination();
			mTouchState = TOUCH_STATE_REST;
			break;
		}
	}

	// follows the finger, but not past the first or the last loaded view
	private void scrollByDelta(float x) {
		// A positive delta means the finger moved left, scrolling the content forward.
		final int deltaX = (int) (mLastMotionX - x);
		mLastMotionX = x;
		final int scrollX = getScrollX();
		if (deltaX < 0) {
			if (scrollX > 0) {
				// Capped at scrollX, so the left edge of the first loaded view is the limit.
				scrollBy(Math.max(-scrollX, deltaX), 0);
			}
		} else if (deltaX > 0) {
			// Room before the last child's right edge reaches this view's right edge. Example:
			// last child ends at 2400, scrollX 1800, width 480 leaves 120 px.
			final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
			if (availableToScroll > 0) {
				scrollBy(Math.min(availableToScroll, deltaX), 0);
			}
		}
	}

	private void finishTouch() {
		final VelocityTracker velocityTracker = mVelocityTracker;
		// Velocity in px per second, capped at the system maximum fling speed.
		velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
		int velocityX = (int) velocityTracker.getXVelocity();
		// A positive X velocity is a rightward fling, which goes back a page.
		if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
			snapToScreen(mCurrentScreen - 1);
		} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
			snapToScreen(mCurrentScreen + 1);
		} else {
			snapToDestination();
		}
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// in whole-adapter coordinates, as if every adapter view were laid out
			int hPerceived = h + (mCurrentAdapterIndex - mCurrentBufferIndex) * getWidth();
			mIndicator.onScrolled(hPerceived, v, oldh, oldv);
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		if (screenWidth == 0)
			return;
		// Rounds to the nearest page, so past half a screen counts as the next. Example: width
		// 480, scrollX 700 gives (700 + 240) / 480 = 1.
		snapToScreen((getScrollX() + (screenWidth / 2)) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		// A snap already running is kept; the new target is dropped.
		if (!mScroller.isFinished())
			return;
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mLastScrollDirection = whichScreen - mCurrentScreen;
		mNextScreen = whichScreen;
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// Duration is 2 ms per pixel to travel, so half a page at width 480 takes 480 ms and a
		// zero delta finishes at once.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// The page is committed only after the Scroller stops, then the buffer is rebuilt
			// around it.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			mNextScreen = INVALID_SCREEN;
			postViewSwitched(mLastScrollDirection);
		}
	}

	// shows the view at indexInBuffer at once
	private void setVisibleView(int indexInBuffer) {
		// Clamped to the children present; scrollTo jumps without animating.
		mCurrentScreen = Math.max(0, Math.min(indexInBuffer, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(mCurrentScreen * getWidth(), 0);
		invalidate();
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The previous adapter's observer is dropped so its changes no longer rebuild this flow.
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// A data change rebuilds the whole window at the same adapter position,
					// clamped to the new count.
					setSelection(mCurrentAdapterIndex);
				}

				@Override
				public void onInvalidated() {
				}
			};
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// A new adapter always starts at position 0.
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex) : null;
	}

	/**
	 * Binds the indicator, which then follows this flow's scroll and page changes.
	 */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		// Two-way link: the indicator is told which flow to follow.
		mIndicator.setViewFlow(this);
	}

	/**
	 * Shows the adapter view at position at once, rebuilding the buffer around it.
	 */
	@Override
	public void setSelection(int position) {
		mNextScreen = INVALID_SCREEN;
		mScroller.forceFinished(true);
		// The old views are offered to the adapter as convertViews for the new window, in their
		// old order.
		List<View> recycled = new ArrayList<View>(mLoadedViews);
		mLoadedViews.clear();
		removeAllViewsInLayout();
		// With no adapter or no items there are no children, and both touch handlers then return
		// false.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			mCurrentAdapterIndex = 0;
			mCurrentBufferIndex = 0;
			requestLayout();
			return;
		}
		position = Math.max(position, 0);
		position = Math.min(position, mAdapter.getCount() - 1);

		View currentView = makeAndAddView(position, true, recycled);
		mLoadedViews.addLast(currentView);
		// Adds up to sideBuffer views on each side, skipping positions past either end. Example:
		// sideBuffer 2 at position 1 of 10 loads adapter 0 to 3, with the current view at buffer
		// index 1.
		for (int offset = 1; mSideBuffer - offset >= 0; offset++) {
			int leftIndex = position - offset;
			int rightIndex = position + offset;
			if (leftIndex >= 0)
				mLoadedViews.addFirst(makeAndAddView(leftIndex, false, recycled));
			if (rightIndex < mAdapter.getCount())
				mLoadedViews.addLast(makeAndAddView(rightIndex, true, recycled));
		}
		// Found by indexOf because views were put in front of the current one.
		mCurrentBufferIndex = mLoadedViews.indexOf(currentView);
		mCurrentAdapterIndex = position;
		requestLayout();
		setVisibleView(mCurrentBufferIndex);
		// Listeners are told even when the position did not change, as after a data change.
		notifySwitched(currentView);
	}

	private void notifySwitched(View view) {
		if (mIndicator != null) {
			mIndicator.onSwitched(view, mCurrentAdapterIndex);
		}
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(view, mCurrentAdapterIndex);
		}
	}

	// after a page move: shift the buffer one view in the direction moved
	private void postViewSwitched(int direction) {
		// A direction of 0 (snapping back to the same page) changes nothing and sends no
		// notification.
		if (direction == 0 || mLoadedViews.isEmpty())
			return;
		List<View> recycled = new ArrayList<View>();
		for (int step = Math.abs(direction); step > 0; step--) {
			shiftBuffer(direction > 0, recycled);
		}
		requestLayout();
		// The current view now sits at a new buffer index, so the scroll jumps to it; the buffer
		// moved under a still picture, so nothing visibly moves.
		setVisibleView(mCurrentBufferIndex);
		notifySwitched(mLoadedViews.get(mCurrentBufferIndex));
	}

	private void shiftBuffer(boolean forward, List<View> recycled) {
		if (forward) {
			mCurrentAdapterIndex++;
			mCurrentBufferIndex++;
			// Drops the leftmost view once a full left side is loaded. Example with sideBuffer 2:
			// moving from adapter 2 to 3 drops view 0, and the buffer index goes 2 to 3 and back
			// to 2.
			if (mCurrentAdapterIndex > mSideBuffer) {
				View first = mLoadedViews.removeFirst();
				removeViewInLayout(first);
				recycled.add(first);
				mCurrentBufferIndex--;
			}
			// Loads the view sideBuffer places ahead if the adapter has one, reusing the view just
			// dropped.
			int newIndex = mCurrentAdapterIndex + mSideBuffer;
			if (newIndex < mAdapter.getCount()) {
				mLoadedViews.addLast(makeAndAddView(newIndex, true, recycled));
			}
		} else {
			mCurrentAdapterIndex--;
			mCurrentBufferIndex--;
			// Drops the rightmost view only when more than sideBuffer adapter views lie to the
			// right, mirroring the forward case.
			if (mAdapter.getCount() - 1 - mCurrentAdapterIndex > mSideBuffer) {
				View last = mLoadedViews.removeLast();
				removeViewInLayout(last);
				recycled.add(last);
			}
			int newIndex = mCurrentAdapterIndex - mSideBuffer;
			if (newIndex > -1) {
				mLoadedViews.addFirst(makeAndAddView(newIndex, false, recycled));
				// A view put in front moves the current one right by one place.
				mCurrentBufferIndex++;
			}
		}
	}

	private View makeAndAddView(int position, boolean addToEnd, List<View> recycled) {
		// The first recycled view is offered as convertView; the adapter decides whether to reuse
		// it.
		View convertView = recycled.isEmpty() ? null : recycled.remove(0);
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			// Children without params fill this view; onMeasure then makes each one screen wide.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// -1 appends and 0 prepends, keeping child order equal to mLoadedViews; layout is not
		// requested here because callers request it once after the whole batch.
		addViewInLayout(child, addToEnd ? -1 : 0, p, true);
		return child;
	}
}
