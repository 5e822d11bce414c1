/*
 * An ImageView cell that scales its symbol to fit inside and remembers which drawable id it shows,
 * so the reel's rebinding on every frame skips images already in place.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.widget.ImageView;

import com.galdemex.qcard.R;

/**
 * One symbol cell of a slot reel. The centre cell (the pay line) gets the highlight background.
 */
public class UnitView extends ImageView {
	private int mDrawableId;

	public UnitView(Context context, boolean isCenter) {
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
		if (isCenter) {
			setBackgroundResource(R.drawable.strawberry_bg);
		}
	}

	/** Sets the symbol, skipping the work when it is already shown. */
	public void setDrawableId(int drawableId) {
		if (mDrawableId != drawableId) {
			mDrawableId = drawableId;
			setImageResource(drawableId);
		}
	}
}
