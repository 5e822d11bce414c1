/*
 * Draws one spinning reel as four stacked UnitViews that are moved and rebound on every frame
 * instead of scrolling real content. startMove starts an even-speed Scroller run and records its
 * speed. extendTime then replaces that run with a decelerating one whose end is rounded so the
 * chosen symbol lands on the middle row. stopMove and reset end the run. computeScroll copies the
 * Scroller's Y into mPosition and calls bindUnits, which turns mPosition into a first cell index
 * and a pixel offset; since mScroller is replaced on each run, only the latest run drives the
 * reel.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.galdemex.qcard.R;
import com.galdemex.qcard.util.QLog;

/**
 * One slot-machine reel: an endless column of the Labeler's symbols, three cells high, that spins
 * down by a Scroller. Cell k of the column shows symbol k % getAllCount(); the middle row is the
 * pay line.
 */
public class MxScrollLayout extends FrameLayout {
	private static final String TAG = "MxScrollLayout";
	/** Rows visible at once; the middle one is the pay line. */
	private static final int ROWS = 3;

	private Labeler mLabeler;
	private int mUnitWidth;
	private int mUnitHeight;
	/** ROWS + 1 cells, so a partly scrolled column has no gap. */
	private UnitView[] mUnits = new UnitView[ROWS + 1];
	private Scroller mScroller;
	/** Pixels scrolled: the top of the window is this far down the endless column. */
	private int mPosition;
	/** Speed of the last startMove, in pixels per millisecond. */
	private float mSpeed;

	public MxScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// childWidth and childHeight are in dp, as the Labeler takes them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollLayout);
		int childWidth = a.getInt(R.styleable.ScrollLayout_childWidth, 80);
		int childHeight = a.getInt(R.styleable.ScrollLayout_childHeight, 80);
		String labelerClass = a.getString(R.styleable.ScrollLayout_labelerClass);
		a.recycle();

		mLabeler = createLabeler(labelerClass, childWidth, childHeight);
		// Cell size in pixels comes from the Labeler, not from the attributes directly; every cell
		// height, window height and scroll distance below is in this unit.
		mUnitWidth = mLabeler.getPreferredViewWidth(context);
		mUnitHeight = mLabeler.getPreferredViewHeight(context);
		for (int i = 0; i < mUnits.length; i++) {
			// Only unit 1 (ROWS / 2) gets the centre look; bindUnits always lays it one cell below
			// the top minus the scroll offset, so it sits on the pay line whenever the reel rests
			// on a cell boundary.
			mUnits[i] = mLabeler.createView(context, i == ROWS / 2);
			addView(mUnits[i], new LayoutParams(LayoutParams.MATCH_PARENT, mUnitHeight));
		}
		mScroller = new Scroller(context);
		// Gives the cells their first symbols before any layout; getWidth() is still 0 here, so
		// onLayout places them again with the real width.
		bindUnits();
	}

	/** Builds the labelerClass named in XML (a Labeler with an (int, int) constructor), else a Labeler. */
	private Labeler createLabeler(String className, int width, int height) {
		if (className != null) {
			try {
				// Any failure (class not found, no (int, int) constructor, not a Labeler) is
				// logged and falls through to the default Labeler, so a bad attribute does not
				// stop inflation.
				return (Labeler) Class.forName(className).getConstructor(int.class, int.class).newInstance(width, height);
			} catch (Exception e) {
				QLog.e(TAG, "labelerClass " + className + ": " + e);
			}
		}
		return new Labeler(width, height);
	}

	/**
	 * Spins the reel down by dy pixels at an even speed over durationMs.
	 */
	public void startMove(int dy, int durationMs) {
		// Kept for extendTime, which needs the speed the reel is spinning at; a zero or negative
		// duration records 0, so a later slowdown adds no extra distance. Example: dy 6000 over
		// 2000 ms gives 3 px/ms.
		mSpeed = durationMs > 0 ? (float) dy / durationMs : 0;
		scroll(dy, durationMs, new LinearInterpolator());
	}

	/**
	 * Slows the reel down over timeMs and stops it with symbol index on the pay line.
	 */
	public void extendTime(int timeMs, int index) {
		// Freezes the in-flight position first, so the slowdown starts where the reel is now
		// rather than where the last run began.
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			mPosition = mScroller.getCurrY();
		}
		int count = mLabeler.getAllCount();
		// A decelerating run from speed v to rest over t covers v * t / 2.
		int minEnd = mPosition + (int) (mSpeed * timeMs / 2);
		// The pay line shows cell k when the window top is at (k - middle row) cells.
		int k = (minEnd + mUnitHeight - 1) / mUnitHeight + ROWS / 2;
		// Steps forward at most count - 1 cells until cell k shows the wanted symbol; index must
		// lie in 0..count-1 for this loop to end.
		while (k % count != index) {
			k++;
		}
		// Continuing the example, end = 16 * 100 = 1600 px, so the run always stops exactly on a
		// cell boundary, at or a little past minEnd.
		int end = (k - ROWS / 2) * mUnitHeight;
		scroll(end - mPosition, timeMs, new DecelerateInterpolator());
	}

	/** Stops the reel and puts it back at its first position. */
	public void reset() {
		// Drops any run without letting it reach its end, so the reel shows cells 0 to 3 from the
		// top at once.
		mScroller.forceFinished(true);
		mPosition = 0;
		bindUnits();
		invalidate();
	}

	/** Stops the reel where it is. */
	public void stopMove() {
		// Reads the in-flight position before forcing the finish, so the reel stays where it
		// visibly is rather than jumping to the run's end.
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			mPosition = mScroller.getCurrY();
			mScroller.forceFinished(true);
		}
		bindUnits();
		invalidate();
	}

	private void scroll(int dy, int durationMs, Interpolator interpolator) {
		// A new Scroller is built because its interpolator is fixed when it is constructed; the
		// old run is ended first.
		mScroller.forceFinished(true);
		mScroller = new Scroller(getContext(), interpolator);
		// Starts from mPosition, so every run continues from where the last one was frozen.
		mScroller.startScroll(0, mPosition, 0, dy, durationMs);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the run is over, which ends the redraw loop.
		if (mScroller.computeScrollOffset()) {
			mPosition = mScroller.getCurrY();
			bindUnits();
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(mUnitWidth, widthMeasureSpec);
		// Asks for three cells of height; each child is measured at exactly one cell high whatever
		// height the parent grants.
		int height = resolveSize(mUnitHeight * ROWS, heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(mUnitHeight, MeasureSpec.EXACTLY);
		for (UnitView unit : mUnits) {
			unit.measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed by bindUnits rather than by FrameLayout's layout, so the scroll
		// offset survives a layout pass.
		bindUnits();
	}

	/** Places each cell for the current position and gives it its symbol. */
	private void bindUnits() {
		// Example: with 100 px cells and mPosition 1650, first = 16 and offset = 50, so unit 0 is
		// drawn at y -50 showing symbol 16 % count and the fourth unit fills the bottom 50 px.
		int first = mPosition / mUnitHeight;
		int offset = mPosition % mUnitHeight;
		int count = mLabeler.getAllCount();
		int width = getWidth();
		for (int i = 0; i < mUnits.length; i++) {
			UnitView unit = mUnits[i];
			int y = i * mUnitHeight - offset;
			unit.layout(0, y, width, y + mUnitHeight);
			unit.setDrawableId(mLabeler.getDrawableId((first + i) % count));
		}
	}
}
