/*
 * ViewFlow whose touch handling can be switched off: while mTouchable is false, which is its
 * default, touch events never reach ViewFlow's own handling.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LotteryViewFlow extends ViewFlow {

	private boolean mTouchable;
	
	public LotteryViewFlow(Context context) {
		super(context);
	}

	public LotteryViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchable) {
			// Returning true consumes the event, so no other view receives it either.
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}
	
	public boolean isTouchable() {
		return mTouchable;
	}
}
