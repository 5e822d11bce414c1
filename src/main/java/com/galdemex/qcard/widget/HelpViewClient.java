/*
 * Decides for each link whether the WebView loads it itself or hands it to the system, and hides a
 * loading view once a page finishes.
 */
package com.galdemex.qcard.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the help page (gethelp.html). Web links stay in the WebView; app links
 * (fenzhongpaipai://), tel: and sms: go out as ACTION_VIEW. A finished page hides the loading
 * block.
 */
public class HelpViewClient extends WebViewClient {
	private Activity mActivity;
	private View mLoadView;

	public HelpViewClient(Activity activity, View loadView) {
		mActivity = activity;
		mLoadView = loadView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load http and https itself. Every other scheme is
		// handed to the system below.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Nothing handles this scheme; the page stays as it is.
		}
		// Returning true tells the WebView the link was handled, so it never navigates to a
		// non-web URL, even when no app picked it up.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The load view may be null, and then only the default handling runs.
		if (mLoadView != null) {
			mLoadView.setVisibility(View.GONE);
		}
	}
}
