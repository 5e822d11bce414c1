/*
 * Adds nothing to HelpViewClient; it only passes the activity and the loading view through, so the
 * points page gets the help page's link and loading handling.
 */
package com.galdemex.qcard.widget;

import android.app.Activity;
import android.view.View;

/**
 * WebViewClient of the how-to-earn-points page (getpoints.html); it handles links and the loading
 * block as the help page does.
 */
public class PointsWebViewClient extends HelpViewClient {

	public PointsWebViewClient(Activity activity, View loadView) {
		super(activity, loadView);
	}
}
