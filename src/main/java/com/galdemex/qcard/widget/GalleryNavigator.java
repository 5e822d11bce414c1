/*
 * Draws a row of mSize equal rectangles spread across the screen width minus 30 px, highlighting
 * the one at mPosition. setSize computes the segment width, so until it is called itemWidth stays
 * 0, and both the measured width and the drawn rectangles are empty. Colours come from two paints
 * that every instance shares.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GalleryNavigator extends View {
	
	/**
	 * Both paints are static, so colours set by any constructor, setPaints or setBlack apply to
	 * every GalleryNavigator.
	 */
	private static final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int itemWidth;
	private int mSize = 5;
	private int mPosition = 0;
	private int mHeight = 5;
	private float mWidth;

	public GalleryNavigator(Context context) {
		super(context);
		mOnPaint.setColor(0xCCFFFFFF);
		mOffPaint.setColor(0xFFCCCCCC);
		mWidth = context.getResources().getDisplayMetrics().widthPixels - 30;
	}
	
	public GalleryNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);

		mOnPaint.setColor(0xFFFF5252);
		mOffPaint.setColor(0xFFCCCCCC);
		mWidth = context.getResources().getDisplayMetrics().widthPixels - 30;
	}
	
	public GalleryNavigator(Context c, int size) {
		this(c);
		setSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int count = mSize;
		for (int iLoop = 0; iLoop < count; iLoop++) {
			if (iLoop == mPosition) {
				canvas.drawRect( iLoop * itemWidth,
							0,
							(iLoop+1) * itemWidth,
							mHeight,
							mOnPaint);
			}
			else {
				canvas.drawRect( iLoop * itemWidth,
						0,
						(iLoop+1) * itemWidth, 
						mHeight, 
						mOffPaint);
			}
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(itemWidth * mSize, mHeight);
	}
	
	/**
	 * Does not invalidate, so the highlight moves only on the next redraw.
	 */
	public void setPosition(int position) {
		mPosition = position;
	}
	public void setSize(int size) {
		mSize = size;
		// For example, mWidth 690 and size 5 give itemWidth 138.
		itemWidth = (int) (mWidth / size);
	}
	
	public void setPaints(int onColor, int offColor) {
		mOnPaint.setColor(onColor);
		mOffPaint.setColor(offColor);
	}
	
	public void setBlack() {
		setPaints(0xE6000000, 0x66000000);
	}

}
