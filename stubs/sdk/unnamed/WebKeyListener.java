/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): Back in a web message goes back a page, or closes the
 * message on its first page.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.igexin.sdk.GexinSdkActivity;

public class WebKeyListener implements View.OnKeyListener {
	private final GexinSdkActivity activity;

	public WebKeyListener(GexinSdkActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			WebView webView = GexinSdkActivity.getWebView(activity);
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				activity.finish();
			}
		}
		return true;
	}
}
