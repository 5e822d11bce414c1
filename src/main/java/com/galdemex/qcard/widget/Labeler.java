/*
 * Creates UnitView cells, reports their preferred size and exposes a fixed list of three drawable
 * ids by index. Sizes are given in dp and converted with the screen density; for example, 60 dp at
 * density 2.0 gives 120 px.
 */
package com.galdemex.qcard.widget;

import android.content.Context;

import com.galdemex.qcard.R;

public class Labeler {
	protected int minuteInterval = 1;
	private final int viewWidthDP;
	private final int viewHeightDP;
	private int [] Ids = {R.drawable.strawberry1,R.drawable.strawberry2,R.drawable.strawberry3};

	public Labeler(int viewWidthDP, int viewHeightDP) {
		super();
		this.viewWidthDP = viewWidthDP;
		this.viewHeightDP = viewHeightDP;
	}
	
	public UnitView createView(Context context,boolean isCenter) {
		return new UnitView(context,isCenter);
	}

	public int getPreferredViewWidth(Context context) {
		return (int) (viewWidthDP * context.getResources().getDisplayMetrics().density);
	}

	public int getPreferredViewHeight(Context context) {
		return (int) (viewHeightDP * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * The id is an index into Ids, so it must lie between 0 and getAllCount() - 1, which is 0 to
	 * 2.
	 */
	public int getDrawableId(int id){
		return Ids[id];
	}
	
	public int getAllCount(){
		return Ids.length;
	}

}
