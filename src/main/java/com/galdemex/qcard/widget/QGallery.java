/*
 * Replaces Gallery's fling with a single DPAD key press, so one fling moves exactly one item
 * whatever its speed; the direction comes from where the finger moved, or from the X velocity when
 * either event is missing.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that moves exactly one page per fling, like a pager.
 */
public class QGallery extends Gallery {

	public QGallery(Context context) {
		super(context);
	}

	public QGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the left shows the next page, to the right the previous one.
		boolean toLeft = (e1 != null && e2 != null) ? e2.getX() > e1.getX() : velocityX > 0;
		int keyCode = toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Returning true marks the fling handled, and since super.onFling is never called,
		// Gallery's own momentum scroll does not run.
		return true;
	}
}
