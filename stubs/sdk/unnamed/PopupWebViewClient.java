/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): the web message's WebViewClient; having one keeps the
 * message's links inside its WebView.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.igexin.sdk.GexinSdkActivity;

public class PopupWebViewClient extends WebViewClient {
	public PopupWebViewClient(GexinSdkActivity activity) {
	}
}
