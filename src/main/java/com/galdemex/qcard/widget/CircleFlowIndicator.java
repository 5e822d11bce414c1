/*
 * Draws a horizontal bar of equal segments, one per page of a bound ViewFlow, with a highlighted
 * segment that slides as the flow scrolls. setViewFlow sets the page count and flow width,
 * onScrolled turns the horizontal scroll into currentScroll, and onDraw converts that into a pixel
 * offset. Colours and fill styles come from XML attributes or defaults. The view's own size is
 * fixed at the screen width minus 30 px by mHeight pixels.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galdemex.qcard.R;

public class CircleFlowIndicator extends View implements FlowIndicator {
	
	private static final int STYLE_STROKE = 0;
	private static final int STYLE_FILL = 1;
	private float radius = 4;
	/**
	 * The default separation is three times the radius (12 for radius 4); onDraw replaces it with
	 * itemWidth once a ViewFlow is bound.
	 */
	private float circleSeparation = radius + (2 * radius);
	private float activeRadius = 0.5f;

	private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewFlow viewFlow;
	private int mCount;
	private int currentScroll = 0;
	private int flowWidth = 0;
	private int itemWidth;

	private boolean mCentered = false;
	/**
	 * Height in pixels of both the view and every drawn segment.
	 */
	private int mHeight = 7;
	private float mWidth;

	public CircleFlowIndicator(Context context) {
		super(context);
		initColors(Color.WHITE, Color.WHITE, STYLE_FILL, STYLE_STROKE);
		mWidth = context.getResources().getDisplayMetrics().widthPixels - 30;
	}
	
	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		
		int activeType = typedArray.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL);
		int activeDefaultColor = 0xFFFF5252;
		int activeColor = typedArray.getColor(R.styleable.CircleFlowIndicator_activeColor, activeDefaultColor);
		
		
		int inactiveType = typedArray.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE);
		int inactiveDefaultColor = 0xFFCCCCCC;
		int inactiveColor = typedArray.getColor(R.styleable.CircleFlowIndicator_inactiveColor, inactiveDefaultColor);
		
		radius = typedArray.getDimension(R.styleable.CircleFlowIndicator_radius, 4);
		circleSeparation = typedArray.getDimension(R.styleable.CircleFlowIndicator_circleSeparation, radius + (2 * radius));
		activeRadius = typedArray.getDimension(R.styleable.CircleFlowIndicator_activeRadius, 0.5f);
		
		initColors(activeColor, inactiveColor, activeType, inactiveType);
		
		mWidth = context.getResources().getDisplayMetrics().widthPixels - 30;
	}

	/**
	 * An unknown inactive type falls back to stroke, and an unknown active type falls back to
	 * fill.
	 */
	private void initColors(int activeColor, int inactiveColor, int activeType, int inactiveType) {
		switch (inactiveType) {
		case STYLE_FILL:
			mPaintInactive.setStyle(Paint.Style.FILL);
			break;
		case STYLE_STROKE:
		default:
			mPaintInactive.setStyle(Paint.Style.STROKE);
			break;
		}
		mPaintInactive.setColor(inactiveColor);

		switch (activeType) {
		case STYLE_STROKE:
			mPaintActive.setStyle(Paint.Style.STROKE);
			break;
		case STYLE_FILL:
		default:
			mPaintActive.setStyle(Paint.Style.FILL);
			break;
		}
		mPaintActive.setColor(activeColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int count = mCount;
		if (viewFlow != null) {
			// For example, mWidth 690 with 3 pages gives itemWidth 230, which also becomes the
			// separation used for the highlight offset.
			itemWidth = (int) (mWidth / count);
			circleSeparation = itemWidth;
		}
		
		for (int iLoop = 0; iLoop < count; iLoop++) {
			canvas.drawRect( iLoop * itemWidth,
						0,
						(iLoop+1) * itemWidth, 
						mHeight, 
						mPaintInactive);
		}
		float cx = 0;
		if(flowWidth != 0) {
			// Scales scroll pixels to bar pixels: with flowWidth 720, separation 230 and
			// currentScroll 1080 (one and a half pages), cx is 1080*230/720 = 345.
			cx = (currentScroll * circleSeparation) / flowWidth;
		}
		canvas.drawRect(cx, 
						0,
						cx + itemWidth, 
						mHeight, 
						mPaintActive);
		// When the highlight runs past the right end, the overflowing part is drawn again from x 0
		// so it wraps; for example, cx 600 with itemWidth 230 and mWidth 690 also draws 0 to 140.
		if(cx + itemWidth >= mWidth) {
			canvas.drawRect(0, 
							0,
							cx + itemWidth - mWidth, 
							mHeight, 
							mPaintActive);
		}
	}
	
	@Override	
	public void onSwitched(View view, int position) {
		
	}
	
	@Override	
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		flowWidth = viewFlow.getWidth();
		// The segment count is the adapter's count divided by 1000 with integer division.
		mCount = viewFlow.getAdapter().getCount()/1000;
		invalidate();
	}
	
	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// Every scroll makes the indicator visible, even if it was hidden.
		setVisibility(View.VISIBLE);
		flowWidth = viewFlow.getWidth();
		if (viewFlow.getViewsCount()*flowWidth != 0) {
			// Keeps the offset within one cycle of all pages; for example, 3 pages of width 720
			// and h 2600 give 2600 % 2160 = 440.
			currentScroll = h % (mCount * flowWidth); 
		} else {
			currentScroll = h;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Returns the fixed width of this view; the measureSpec is ignored.
	 */
	private int measureWidth(int measureSpec) {
		return (int)mWidth;
	}


	/**
	 * Returns the fixed height of this view; the measureSpec is ignored.
	 */
	private int measureHeight(int measureSpec) {
		return mHeight;
	}

	/**
	 * Changes only the colour of the active paint, whatever its fill style; setStrokeColor does
	 * the same for the inactive paint.
	 */
	public void setFillColor(int color) {
		mPaintActive.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mPaintInactive.setColor(color);
		invalidate();
	}
}
