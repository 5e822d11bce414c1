package com.galdemex.qcard.widget;

/**
 * Adds binding and scroll callbacks to the ViewFlow switch listener, so an indicator can follow
 * the flow's position.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	/**
	 * Bind FlowIndicator to ViewFlow
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);
	
	/**
	 * Set the current scroll position. This will be used to calculate 
	 * which FlowIndicator should be highlighted.
	 * 
	 * @param h The current horizontal scroll position
	 * @param v The current vertical scroll position
	 * @param oldh Previous horizontal scroll position
	 * @param oldv Previous vertical scroll position
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
