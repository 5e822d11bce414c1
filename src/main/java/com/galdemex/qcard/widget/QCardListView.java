/*
 * Tracks raw finger Y in onTouchEvent and turns vertical moves at the top of the list into a
 * taller header, and moves at the end into a bigger bottom margin on the footer content. On
 * release, a header pulled past its natural height or a footer margin past PULL_LOAD_MORE_DELTA
 * starts a refresh or a load and calls the listener. The shared Scroller then eases the header or
 * margin back, and computeScroll applies each step, with mScrollBack telling which of the two it
 * drives. The caller must call loadComplete when its work ends, which clears the busy flags and
 * collapses the header.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.galdemex.qcard.R;

/**
 * ListView with a pull-down header that asks for a refresh and an optional footer that asks for
 * more rows (pull up at the end, or tap it). The header is the only header added here, so the
 * first adapter row sits at position 1.
 */
public class QCardListView extends ListView {

	/**
	 * Both callbacks come from touch or click handling; no second refresh or load is asked for
	 * until loadComplete clears the busy flag.
	 */
	public interface OnQCardListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Header and footer states: NORMAL is idle, READY means a release would start work, LOADING
	 * waits for loadComplete.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Values of mScrollBack, telling computeScroll whether the Scroller's Y is a header height or
	 * a footer margin.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	// Pulling up further than this (px) at the end asks for more.
	private static final int PULL_LOAD_MORE_DELTA = 50;
	// Finger movement is divided by this, so the header follows at a third of the speed.
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Last raw Y of the finger, or -1 between gestures.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	private OnQCardListViewListener mListener;

	// header: mHeaderView is the list header, mHeaderContainer its child whose height is pulled
	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Natural header height read from the layout params, so the content needs a fixed height in
	 * its layout; pulling the container beyond it arms a refresh, and during a refresh the header
	 * rests at it.
	 */
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	/**
	 * True from startRefresh until loadComplete; it keeps the header in LOADING while the user
	 * drags.
	 */
	private boolean mPullRefreshing = false;
	private Animation mRotateUp;
	private Animation mRotateDown;

	// footer
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public QCardListView(Context context) {
		super(context);
		init(context);
	}

	public QCardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QCardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.q_listview_header, null);
		// The container starts at height 0, so the header takes no space until pulled.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		View content = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = content.getLayoutParams().height;
		// Added as not selectable, so the header neither takes selection nor gives an item click.
		addHeaderView(mHeaderView, null, false);

		// The arrow flips 180 degrees around its own centre; fillAfter keeps it pointing up while
		// READY.
		mRotateUp = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUp.setDuration(180);
		mRotateUp.setFillAfter(true);
		mRotateDown = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDown.setDuration(180);
		mRotateDown.setFillAfter(true);

		mFooterView = inflater.inflate(R.layout.q_listview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// A tap on the footer is the other way to load more; startLoadMore ignores it while
		// disabled or already loading.
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// not selectable: a tap on it must not reach the adapter's getItem
		addFooterView(mFooterView, null, false);
		// The footer view stays in the list; only its content is hidden, so it takes no space
		// until enabled.
		setPullLoadEnable(false);
	}

	public void setQCardListViewListener(OnQCardListViewListener l) {
		mListener = l;
	}

	/**
	 * Shows the "more" footer and lets a pull-up or a tap on it call onLoadMore.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears the loading flag, so a load left pending when the footer was turned
			// off is forgotten.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends a refresh or a load, and shows time as the last update.
	 */
	public void loadComplete(String time) {
		// The time is shown even when nothing was refreshing or loading.
		mHeaderTime.setText(time);
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			// Runs after mPullRefreshing is cleared, so resetHeaderHeight eases the header all the
			// way to 0 instead of to mHeaderHeight.
			resetHeaderHeight();
		}
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	private int getVisibleHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Returning early for the same state keeps the arrow animation from restarting on every
		// move event.
		if (state == mHeaderState)
			return;
		if (state == STATE_LOADING) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mHeaderArrow.clearAnimation();
				mHeaderArrow.startAnimation(mRotateUp);
				mHeaderHint.setText(R.string.xlistview_header_hint_ready);
			} else {
				// Only a READY to NORMAL change animates the arrow back down; coming from LOADING
				// it is simply reset.
				if (mHeaderState == STATE_READY) {
					mHeaderArrow.startAnimation(mRotateDown);
				} else {
					mHeaderArrow.clearAnimation();
				}
				mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			}
		}
		mHeaderState = state;
	}

	private void updateHeaderHeight(float delta) {
		// Example: header at 40 px and a 90 px finger move arrive as delta 50 (90 / 1.8), giving
		// 90 px.
		setVisibleHeaderHeight((int) delta + getVisibleHeaderHeight());
		if (!mPullRefreshing) {
			// Arming depends only on the visible height: above mHeaderHeight the hint asks the
			// user to release.
			setHeaderState(getVisibleHeaderHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list pinned to its top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeaderHeight();
		if (height == 0)
			return;
		// While refreshing, a header at or below its natural height is left as is; a taller one is
		// eased back to mHeaderHeight rather than hidden.
		if (mPullRefreshing && height <= mHeaderHeight)
			return;
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller's Y is the header height itself, running from height to finalHeight over
		// 400 ms; computeScroll writes each step to the container.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void setFooterState(int state) {
		// READY only changes the hint text; LOADING swaps the hint for the progress bar.
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}

	private int getFooterMargin() {
		// A pulled footer is shown as a growing bottom margin of its content, not as a height
		// change.
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		if (margin < 0)
			margin = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin;
		mFooterContent.setLayoutParams(lp);
	}

	private void updateFooterHeight(float delta) {
		int margin = getFooterMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// Example: margin 30 plus delta 25 is 55, above 50, so the hint switches to READY.
			setFooterState(margin > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterMargin(margin);
	}

	private void resetFooterHeight() {
		int margin = getFooterMargin();
		if (margin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// Shares mScroller with the header; mScrollBack decides which one computeScroll
			// updates.
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startRefresh() {
		// Set before the listener runs, so a loadComplete called from inside onRefresh still
		// collapses the header.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading)
			return;
		// Set before onLoadMore, so further pulls and taps are ignored until loadComplete, and a
		// loadComplete called inside the callback still resets the footer.
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no DOWN was seen for this gesture, the first event seeds mLastY so the first delta
		// is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes precedence while the first row is visible: it grows on a downward
			// move and, once open, also follows upward moves until closed.
			if (getFirstVisiblePosition() == 0
					&& (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				// Sign flipped so an upward finger move (negative delta) enlarges the margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// up or cancel
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// The check uses the height before resetHeaderHeight starts shrinking it; a header
				// taller than its natural height starts a refresh.
				if (!mPullRefreshing && getVisibleHeaderHeight() > mHeaderHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// Example: a margin of 55 at release passes the 50 px threshold and starts a load,
				// then the margin eases back to 0.
				if (mEnablePullLoad && getFooterMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working
		// alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setVisibleHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		// ListView's own computeScroll still runs after the header or footer step.
		super.computeScroll();
	}
}
