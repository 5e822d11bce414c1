/*
 * Adds one step to HelpViewClient's page-finished handling: when the host activity is an
 * AdDetailActivity, its dialog is dismissed once the page has finished loading.
 */
package com.galdemex.qcard.widget;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.galdemex.qcard.ui.AdDetailActivity;

/**
 * WebViewClient of the benefit page. It handles links and the loading block as the help page
 * does, and a finished page also lets AdDetailActivity reset its refresh button and close its
 * dialog.
 */
public class QWebViewClient extends HelpViewClient {
	private Activity mActivity;

	public QWebViewClient(Activity activity, View loadView) {
		super(activity, loadView);
		mActivity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Other activities get only the base behaviour; instanceof is also false for a null
		// activity.
		if (mActivity instanceof AdDetailActivity) {
			((AdDetailActivity) mActivity).dismissDialog();
		}
	}
}
