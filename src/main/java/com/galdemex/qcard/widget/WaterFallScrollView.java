/*
 * Shows ads in a two-column waterfall inside a ScrollView, with a pull-down refresh header and a
 * load-more footer. initView builds the ScrollView's single vertical LinearLayout child, which
 * holds the header, a horizontal row of column layouts and the footer, and hides the header with
 * negative top padding. addItemToContainer places each ad in the column that is currently shortest
 * and tracks each column's height. Touch handling moves that child's own scroll offset, not the
 * ScrollView's, to reveal the header, and steps mState through the pull, release and refreshing
 * states; lifting the finger past the header height calls onRefresh. Reaching the bottom calls
 * onLoadMore, and the caller must answer with onRefreshComplete, or setMore/onLoadMoreComplete,
 * before another refresh or load can start.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * ScrollView瀑布流 包含Header Footer ，以及配置的item
 * 并且控制附加在ScrollView中的所有瀑布流布局的内容
 * 
 */
public class WaterFallScrollView extends ScrollView {
	/**
	 * mState always holds one of these four values; LOADMORE blocks pulling and further load-more
	 * calls until onLoadMoreComplete or setMore clears it.
	 */
	private static final int LOADMORE = 3;
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/* up and down refresh animation duration */
	private final int ROTATE_ANIM_DURATION = 180;
	/**
	 * Divides the finger's pull distance, so a 240px drag moves the header offset by -120.
	 */
	private final static float FRICTION = 2;
	private Animation mRotateDownAnim;
	private Animation mRotateUpAnim;

	private Context mContext;
	/* header image */
	private ImageView mHeaderArrow;
	/* header description */
	private TextView mHeaderText;
	/* last refresh time */
	private TextView mHeaderSubText;
	/* header refreshing progress bar */
	private ProgressBar mHeaderProgressBar;
	/* header image matrix */
	private Matrix mHeaderImageMatrix;
	/**
	 * Set when a gesture starts at scroll Y 0 or reaches it mid-move, and cleared on up or cancel;
	 * only gestures with this set can pull the header.
	 */
	private boolean isTop;
	/* horizontal container holding the waterfall columns */
	private ViewGroup waterfallContainer;

	/**
	 * Pivot used by resetImageRotation for the arrow's matrix rotation; initView replaces the
	 * 16/23 defaults with the drawable's centre when a drawable exists.
	 */
	private float mRotationPivotX, mRotationPivotY;
	/* waterfall column count */
	private int columnCount = 2;
	/* id given to the next added item */
	private int position, screenWidth;
	/* markup the line number of each column */
	private int[] lineIndex;
	/* markup bottom item index of each column */
	private int[] bottomIndex;
	/* markup top item index of each column */
	private int[] topIndex;
	/* total height of each column */
	private int[] columnHeight;
	/* map markup for Y coordinate for each column */
	private HashMap<Integer, Integer>[] pinMark;
	/* number of items passed to addItemToContainer() so far */
	private int loadCount;
	private HashMap<Integer, String> pins;
	/* whether more data can still be loaded at the bottom */
	private boolean mIsMore = true;
	/**
	 * Threshold past which a pull becomes release-to-refresh, and the offset held while
	 * refreshing; initView overwrites it twice, ending with the measured header height.
	 */
	private int mHeaderHeight = 100;

	private int mState = PULL_TO_REFRESH;
	/**
	 * Last state whose header visuals setPreState applied, so repeated calls with the same state
	 * do nothing.
	 */
	private int mPreState = PULL_TO_REFRESH;
	/**
	 * True while the current move is pulling the header; on release it decides between refreshing
	 * and snapping back.
	 */
	private boolean mIsBeingDragged = false;

	private float mLastMotionY;
	private float mInitialMotionY;

	/**
	 * Kept so smoothScrollTo can stop a running scroll before starting another, which keeps two
	 * runnables from moving the header at once.
	 */
	private SmoothScrollRunnable mCurrentSmoothScrollRunnable;

	/**
	 * Header pulls scroll this layout's content via setHeaderScroll; the ScrollView's own offset
	 * is left alone.
	 */
	private LinearLayout rootChild;

	private OnRefreshListener mOnRefreshListener;
	private LinearLayout mHeaderLayout;

	/**
	 * One vertical column layout per column index; addItem uses the index from getMinIndex to pick
	 * one.
	 */
	private ArrayList<LinearLayout> waterfallItems;
	/* foot loading view */
	private LinearLayout mFootLayout;
	private OnItemClickListener mOnItemClickListener;
	private OnScrollListener onScrollListener;

	public WaterFallScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public WaterFallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public WaterFallScrollView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		//初始化每一列的高度
		columnHeight = new int[columnCount];
		pins = new HashMap<Integer, String>();
		pinMark = new HashMap[columnCount];
		lineIndex = new int[columnCount];
		bottomIndex = new int[columnCount];
		topIndex = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pinMark[i] = new HashMap<Integer, Integer>();
		}
		//瀑布流的列
		waterfallItems = new ArrayList<LinearLayout>();
		//可下拉和滑动部分
		rootChild = new LinearLayout(mContext);
		rootChild.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(rootChild, layoutParam);

		// Header and footer heights follow screen width: below 400px they are 60, above 1000px
		// 120, otherwise 90 (a 720px screen gets 90).
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int headerHeight = 90, footHeight = 90;
		if (screenWidth < 400) {
			headerHeight = 60;
			footHeight = 60;
		} else if (screenWidth > 1000) {
			headerHeight = 120;
			footHeight = 120;
		}
		mHeaderHeight = headerHeight;

		// Inflated with no parent, so its size comes from headerParam when it is added.
		mHeaderLayout = (LinearLayout) inflater.inflate(
				R.layout.waterfall_refresh_header, null);
		LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, headerHeight);
		rootChild.addView(mHeaderLayout, headerParam);
		
		waterfallContainer = new LinearLayout(mContext);

		LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParam.weight = 0;
		rootChild.addView(waterfallContainer);

		// Each column takes half the screen width, so the two columns span the full width.
		int itemWidth = screenWidth / 2;

		for (int i = 0; i < columnCount; i++) {
			LinearLayout itemLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					itemWidth, LayoutParams.MATCH_PARENT);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfallItems.add(itemLayout);
			waterfallContainer.addView(itemLayout);
		}

		mFootLayout = (LinearLayout) inflater.inflate(
				R.layout.waterfall_loadmore_footer, null);
		LinearLayout.LayoutParams footerParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, footHeight);
		rootChild.addView(mFootLayout, footerParam);

		mHeaderArrow = (ImageView) mHeaderLayout
				.findViewById(R.id.push_to_refresh_arrow);
		mHeaderText = (TextView) mHeaderLayout
				.findViewById(R.id.push_to_refresh_text);
		mHeaderSubText = (TextView) mHeaderLayout
				.findViewById(R.id.push_to_refresh_update_time);
		mHeaderProgressBar = (ProgressBar) mHeaderLayout
				.findViewById(R.id.push_to_refresh_progressbar);
		// 不显示尾部
		mFootLayout.setVisibility(View.INVISIBLE);
		// 顶部刷新设置
		mRotationPivotX = 16;
		mRotationPivotY = 23;
		// With a drawable the pivot becomes its centre, e.g. a 40x60 image rotates about (20, 30).
		Drawable imageDrawable = mHeaderArrow.getDrawable();

		if (imageDrawable != null) {
			mRotationPivotX = imageDrawable.getIntrinsicWidth() / 2f;
			mRotationPivotY = imageDrawable.getIntrinsicHeight() / 2f;
		}
		// MATRIX scale type makes the arrow draw through mHeaderImageMatrix, which
		// resetImageRotation rotates.
		mHeaderArrow.setScaleType(ImageView.ScaleType.MATRIX);
		mHeaderImageMatrix = new Matrix();
		mHeaderArrow.setImageMatrix(mHeaderImageMatrix);

		// Must run after the header is added: it measures the header with headerParam's fixed
		// height and uses that height for the hidden-header padding.
		refreshLoadingViewsHeight();
		if (rootChild != null) {
			init();
		}
	}

	/**
	 * rowIndex is computed from loadCount, not i, so a whole batch shares one row value, e.g. a
	 * batch after 10 earlier items gets ceil(10/2) = 5. Items whose category matches
	 * Constants.TREASURE are not shown, yet they still use up a position id and count in
	 * loadCount. A null list throws NullPointerException on size(); an empty list changes nothing.
	 */
	public void addItemToContainer(List<Ad> items) {
		for (int i = loadCount; i < loadCount + items.size(); i++) {
			Ad event = items.get(i - loadCount);
			int rowIndex = (int) Math.ceil((double) loadCount / columnCount);
			if (!Constants.TREASURE.equalsIgnoreCase(event.getCategoryId())) {
				addItem(event, rowIndex, position);
			}
			position++;
		}
		loadCount += items.size();
	}

	public boolean isEmpty() {
		// Counts every item passed in, hidden treasure items included; only refreshData sets it
		// back to 0.
		return loadCount <= 0;
	}

	public int getLoadCount() {
		return loadCount;
	}

	private void addItem(Ad item, int rowIndex, int id) {
		WaterFallItem itemView = new WaterFallItem(mContext, item);
		// The listener reads the Ad from the view's tag, which is set a few lines below.
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					Ad ad = (Ad) v.getTag();
					mOnItemClickListener.onItemClick(ad);
				}
			}
		});
		itemView.setRowIndex(rowIndex);
		itemView.setId(id);
		itemView.setTag(item);
		// 获得瀑布流的列
		int columnIndex = getMinIndex(columnHeight);
		itemView.setColumnIndex(columnIndex);
		columnHeight[columnIndex] += itemView.getItemHeight();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Even columns get the wider left margin and odd ones the wider right margin, so on wide
		// screens the outer edges get 10px and the gap between columns is 5+5 = 10px.
		if (columnIndex % 2 == 0) {
			if (screenWidth < 400) {
				lp.setMargins(5, 2, 2, 2);
			} else {
				lp.setMargins(10, 5, 5, 5);
			}
		} else {
			if (screenWidth < 400) {
				lp.setMargins(2, 2, 5, 2);
			} else {
				lp.setMargins(5, 5, 10, 5);
			}
		}
		waterfallItems.get(columnIndex).addView(itemView, lp);

		// lineIndex counts items per column from 0; pinMark maps each line to the column's total
		// height after that item, and bottomIndex follows the newest line.
		lineIndex[columnIndex] = lineIndex[columnIndex] + 1;
		pinMark[columnIndex].put(lineIndex[columnIndex], columnHeight[columnIndex]);
		bottomIndex[columnIndex] = lineIndex[columnIndex];
	}

	/**
	 * The views, column heights and loadCount are cleared. position, lineIndex and pinMark carry
	 * on from their previous values.
	 */
	public void refreshData(List<Ad> items) {
		for (int i = 0; i < columnCount; i++) {
			waterfallItems.get(i).removeAllViews();
			columnHeight[i] = 0;
		}
		loadCount = 0;
		// With loadCount at 0, the new batch is given row index 0 again.
		addItemToContainer(items);
	}

	private int getMinIndex(int[] array) {
		// The strict comparison keeps the lowest index on ties: {300, 300} gives 0 and {400, 250}
		// gives 1; an empty array returns 0.
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			if (array[i] < array[m])
				m = i;
		}
		return m;
	}

	private void init() {

		// Both rotations last 180ms about the arrow's centre; fillAfter is off, so the arrow's
		// resting angle comes from the image matrix that setPreState sets.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(false);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(false);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Bottom is reached only when the visible bottom exactly equals the content's bottom edge.
		if ( (getScrollY() + getMeasuredHeight()) == rootChild.getBottom() ) {
			// Entering LOADMORE makes later bottom hits skip this call until the caller ends the
			// load; the listener set by setOnRefreshListener is called directly here.
			if (mState != LOADMORE && mState != REFRESHING && mIsMore) {
				mFootLayout.setVisibility(View.VISIBLE);
				mState = LOADMORE;
				mOnRefreshListener.onLoadMore();
			}
			else{
				// While refreshing, or when there is no more data, the footer is removed from
				// layout instead of being shown.
				if(mState != LOADMORE)
					mFootLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 标记是否底部是否已经没有事件了
	 * 
	 * @param isMore
	 */
	public void setMore(boolean isMore) {
		// Ends the LOADMORE state first, so the next bottom hit can load again when more data
		// exists.
		onLoadMoreComplete();
		mIsMore = isMore;
		if (!mIsMore)
			mFootLayout.setVisibility(View.GONE);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	// Returns whether the scroll view is at the top
	protected boolean isReadyForPullDown() {
		return getScrollY() == 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down events that carry screen-edge flags are not handled at all.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getEdgeFlags() != 0) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 当拉动布局时，需要为ScrollView加上这个动作的判断
			if (isReadyForPullDown()) {
				isTop = true;
				mInitialMotionY = event.getY();
				mLastMotionY = mInitialMotionY;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// If the list is scrolled back to the top during a move, the pull is measured from
			// that point rather than from the original touch.
			if (isReadyForPullDown() && !isTop) {
				isTop = true;
				mInitialMotionY = event.getY();
				mLastMotionY = mInitialMotionY;
			}
			final float y = event.getY();
			final float yDecrease = y - mInitialMotionY;
			// A downward drag of more than 1px from the start, while not refreshing, is consumed
			// here, so the ScrollView itself does not scroll.
			if (yDecrease > 1 && isTop && mState != REFRESHING ) {
				// pullEvent reads mLastMotionY before it is set to y, so the header offset uses
				// the previous move's position: start 500 and previous 700 give min(-200, 0)/2 =
				// -100.
				pullEvent();
				mLastMotionY = y;
				mIsBeingDragged = true;
				return true;
			} else {
				mIsBeingDragged = false;
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isTop = false;
			mLastMotionY = 0;
			mInitialMotionY = 0;
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Releasing beyond the threshold keeps the header open at -mHeaderHeight and asks
				// the listener to refresh; any other release snaps the header back.
				if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
					mFootLayout.setVisibility(View.INVISIBLE);
					setRefreshingInternal(true);
					mOnRefreshListener.onRefresh();
				} else {
					smoothScrollTo(0);
					return true;
				}
			} else if (mState != REFRESHING) {
				smoothScrollTo(0);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/** 刷新页面 */
	public final void onRefreshComplete(long currMillTime) {
		// Only resets the header when it is not already idle; the time text is always updated from
		// currMillTime in the default locale and zone.
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mHeaderSubText.setText("上次更新：" + sdf.format(new Date(currMillTime)));
	}

	/** 底部加载更多刷新页面 */
	public final void onLoadMoreComplete() {
		// Only the LOADMORE state is cleared, so calling this during a refresh leaves the refresh
		// running.
		if (mState == LOADMORE) {
			mState = PULL_TO_REFRESH;
			mPreState = PULL_TO_REFRESH;
		}
	}

	public final void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.mOnRefreshListener = onRefreshListener;
	}

	public final void setOnItemClickListener(
			OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	protected void resetHeader() {
		mState = PULL_TO_REFRESH;
		mPreState = PULL_TO_REFRESH;
		mHeaderProgressBar.setVisibility(View.INVISIBLE);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mIsBeingDragged = false;
		mHeaderText.setText("下拉刷新数据");
		mHeaderArrow.clearAnimation();
		resetImageRotation(0);
		smoothScrollTo(0);
	}

	private void resetImageRotation(int degree) {
		// setRotate replaces the matrix, so the angle is absolute and does not add to earlier
		// rotations.
		mHeaderImageMatrix.setRotate(degree, mRotationPivotX, mRotationPivotY);
		mHeaderArrow.setImageMatrix(mHeaderImageMatrix);
	}

	/**
	 * 平滑滚动 每隔10ms
	 * @param y
	 */
	protected final void smoothScrollTo(int y) {
		if (null != mCurrentSmoothScrollRunnable) {
			mCurrentSmoothScrollRunnable.stop();
		}
		// Compares the header offset of rootChild, not the ScrollView's; no runnable is posted
		// when it already matches y.
		if (rootChild.getScrollY() != y) {
			mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(rootChild.getScrollY(), y);
			post(mCurrentSmoothScrollRunnable);
		}
	}

	/**
	 * Animates the header offset from mScrollFromY to mScrollToY over 300ms, re-posting itself
	 * every 10ms. With tension 0 the overshoot curve is 1-(1-t)^3, so it eases out with no
	 * overshoot: going from -90 to 0, at 150ms t is 0.5, which gives 0.875, so deltaY =
	 * round(-78.75) = -79 and the offset becomes -11.
	 */
	final class SmoothScrollRunnable implements Runnable {
		/* animation time */
		static final int ANIMATION_DURATION_MS = 300;
		static final int ANIMATION_DELAY = 10;
		static final float ANIMATION_OVERTSHOOT_TENSION = 0;

		private final int mScrollToY;
		private final int mScrollFromY;
		private final Interpolator mInterpolator;
		private boolean mContinueRunning = true;
		/**
		 * -1 marks that the first run has not happened yet; that run only records the clock and
		 * moves nothing.
		 */
		private long mStartTime = -1;
		private long mCurrentY = -1;

		public SmoothScrollRunnable(int fromY, int toY) {
				mScrollFromY = fromY;
				mScrollToY = toY;
				mInterpolator = new OvershootInterpolator(
						ANIMATION_OVERTSHOOT_TENSION);
		}

		@Override
		public void run() {
			/** first run only records the start time */
			if (mStartTime == -1) {
				mStartTime = System.currentTimeMillis();
			} else {
				long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / ANIMATION_DURATION_MS;
				// Clamps progress to 0..1000 so late frames land exactly on mScrollToY, which
				// stops the rescheduling below.
				normalizedTime = Math.max( Math.min(normalizedTime, 1000), 0 );
				final int deltaY = Math.round( (mScrollFromY - mScrollToY) *
						mInterpolator.getInterpolation(normalizedTime / 1000f) );
				mCurrentY = mScrollFromY - deltaY;
				setHeaderScroll((int) mCurrentY);
			}
			if (mContinueRunning && mScrollToY != mCurrentY) {
				WaterFallScrollView.this.postDelayed(this, ANIMATION_DELAY);
			}
		}

		public void stop() {
			// The flag stops a run already in progress from re-posting itself, and removeCallbacks
			// drops any pending post.
			mContinueRunning = false;
			WaterFallScrollView.this.removeCallbacks(this);
		}
	}

	/**
	 * set header to refreshing state
	 * 
	 * @param animation whether to scroll the header into view
	 */
	public void setRefreshingInternal(boolean animation) {
		// mPreState is left unchanged here, unlike in pullEvent.
		mState = REFRESHING;
		mHeaderText.setText("正在刷新数据");
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderArrow.invalidate();
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		if (animation) {
			smoothScrollTo(-mHeaderHeight);
		}
	}

	/**
	 * Shows the refreshing header from code; unlike a released pull, it does not call onRefresh,
	 * so the caller must start loading itself.
	 */
	public void refresh() {
		mState = REFRESHING;
		mHeaderText.setText("正在刷新数据");
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderArrow.invalidate();
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		smoothScrollTo(-mHeaderHeight);
		scrollTo(0, -mHeaderHeight);
	}

	/**
	 * handle touch event to change scroll y value
	 * @return touch position is changed
	 */
	private boolean pullEvent() {
		final int oldHeight = getScrollY();
		// Min with 0 keeps an upward drag from giving a positive offset, so only downward pulls
		// reveal the header.
		final int newHeight = Math.round(Math.min(
				mInitialMotionY - mLastMotionY, 0)
				/ FRICTION);

		setHeaderScroll(newHeight);

		// With mHeaderHeight 90, an offset of -100 switches to release-to-refresh, and pulling
		// back to -80 switches to pull-to-refresh again.
		if (mState == PULL_TO_REFRESH && mHeaderHeight < Math.abs(newHeight)) {
			mState = RELEASE_TO_REFRESH;
			// 执行动画操作
			onReleaseToRefresh();
			setPreState(mState);
			return true;

		} else if (mState == RELEASE_TO_REFRESH
				&& mHeaderHeight >= Math.abs(newHeight)) {
			mState = PULL_TO_REFRESH;
			// 执行动画操作
			onPullToRefresh();
			setPreState(mState);
			return true;
		}
		return oldHeight != newHeight;
	}

	public void setPreState(int state) {
		// In the release state the image matrix holds the arrow at 180 degrees, and in the pull
		// state at 0; the animation only plays the turn.
		if (mPreState != state) {
			mPreState = state;
			if (mState == RELEASE_TO_REFRESH) {
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderArrow.setVisibility(View.VISIBLE);
				mHeaderArrow.startAnimation(mRotateDownAnim);
				resetImageRotation(180);
			} else if (mState == REFRESHING) {
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mHeaderArrow.clearAnimation();
				mHeaderArrow.setVisibility(View.GONE);
			} else if (mState == PULL_TO_REFRESH) {
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderArrow.clearAnimation();
				mHeaderArrow.startAnimation(mRotateDownAnim);
				mHeaderArrow.setVisibility(View.VISIBLE);
				resetImageRotation(0);
			}
		}
	}

	/**
	 * header text shown once pulled far enough to refresh
	 */
	protected void onReleaseToRefresh() {
		mHeaderText.setText("松开刷新数据");
	}

	/**
	 * default pull to refresh header text
	 */
	protected void onPullToRefresh() {
		mHeaderText.setText("下拉刷新数据");
	}

	private void refreshLoadingViewsHeight() {
		measureView(mHeaderLayout);
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		// Negative top padding equal to the header height keeps the header above the visible area
		// until rootChild is scrolled to -mHeaderHeight.
		rootChild.setPadding(0, -mHeaderHeight, 0, 0);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// Height is measured EXACTLY when the params give a positive height, otherwise
		// UNSPECIFIED, so the child reports its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	protected final void setHeaderScroll(int y) {
		if (rootChild != null) {
			// Negative y moves the content down and reveals the header above it.
			rootChild.scrollTo(0, y);
		}
	}

	/**
	 * event refresh listener
	 */
	public interface OnRefreshListener {
		/**
		 * when touch up to trigger
		 */
		public void onRefresh();

		/**
		 * when scroll to bottom to trigger
		 */
		public void onLoadMore();
	}

	/**
	 * event item click listener
	 */
	public interface OnItemClickListener {
		/**
		 * when item click trigger
		 * 
		 * @param ad 广告实体
		 */
		public void onItemClick(Ad ad);
	}

	public static interface OnScrollListener {
		/**
		 * 滑动到顶
		 */
		public void onTop();

		/**
		 * 滑动到底部
		 */
		public void onBottom();

		/**
		 * 自动滑动
		 * 
		 * @param lastX
		 * @param lastY
		 * @param x
		 * @param y
		 */
		public void onAutoScroll(int lastX, int lastY, int x, int y);

		public void onScroll();
	}

}
