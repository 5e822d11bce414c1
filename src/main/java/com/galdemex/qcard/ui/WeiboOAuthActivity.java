/*
 * Runs a Weibo OAuth login in a WebView. A worker thread gets the authorize URL from the shared
 * OAuth instance, and a Handler made on the main thread loads it into the WebView. When a page URL
 * contains the callback URL, its oauth_verifier is stored on OAuth and another worker fetches the
 * access token. The result is parsed into weiboParam. If that works and no user is logged in,
 * call() logs in to the server off the main thread and onCallback saves the user. In share mode
 * the activity instead clears session cookies and finishes.
 */
package com.galdemex.qcard.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.OAuth;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.domain.WeiboParam;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.widget.QLoadingDialog;

import java.util.UUID;

/**
 * Allows the JavaScript setting on the WebView without a lint warning.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WeiboOAuthActivity extends AsyncBaseActivity<User> {
	
	private WebView webView;
	/**
	 * Set only in onAccessTokenCallback and read by call() and onCallback(), so the login must not
	 * start before a token has been parsed.
	 */
	private WeiboParam weiboParam;
	private OAuth oAuth = null;
	/**
	 * Becomes true only after a successful server login, which makes onDestroy remove all cookies.
	 */
	private boolean userLogin;
	QLoadingDialog mPD;
	private boolean share;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android needs window features requested before content is added, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_oauth);
		customBackTitleBar(R.string.weibo_login);
		initView();
	}
	
	private void initView() {
		userLogin = false;
		share = getIntent().getBooleanExtra("share", false);
		startLoad();
		oAuth = OAuth.getInstance();
		oAuth.clear();
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(new WeiboWebViewClient());

		// Built on the main thread because initView runs from onCreate, so handleMessage may touch
		// the WebView while the thread below does the blocking URL request.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String url = (String) msg.obj;
				onAuthorizUrlCallback(url);
			}
		};

		new Thread() {
			public void run() {
				String url = oAuth.getAuthorizUrl();
				Message msg = new Message();
				msg.obj = url;
				handler.sendMessage(msg);
			};
		}.start();

	}
	
	public class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A callback URL is never loaded. Its verifier is stored and the token request runs on
			// a worker, and every other URL is loaded into this same view.
			if (url.contains(oAuth.callBackUrl)) {
				Uri uri = Uri.parse(url);
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				oAuth.setOauthVerifier(oauthVerifier);

				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String url = (String) msg.obj;
						onAccessTokenCallback(url);
					}
				};

				new Thread() {
					public void run() {
						String url = oAuth.getAccessToken();
						Message msg = new Message();
						msg.obj = url;
						handler.sendMessage(msg);
					};
				}.start();

			} else {
				// 在当前的webview中跳转到新的url
				view.loadUrl(url);
			}
			// Returning true in both branches means this client handles every navigation itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the loading indicator started in initView once any page finishes.
			stopLoad();
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			stopLoad();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Matches only the exact authorize address, so a URL with a query string shows no
			// dialog.
			if (url.equals("http://api.t.sina.com.cn/oauth/authorize")) {
				showProgressDialog();
			}
			if (url.contains(oAuth.callBackUrl)) {
				Uri uri = Uri.parse(url);
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				oAuth.setOauthVerifier(oauthVerifier);
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String url = (String) msg.obj;
						onAccessTokenCallback(url);
					}
				};
				new Thread() {
					public void run() {
						String url = oAuth.getAccessToken();
						Message msg = new Message();
						msg.obj = url;
						handler.sendMessage(msg);
					};
				}.start();
				// Takes the WebView back to the previous page so the callback page is not left on
				// screen.
				webView.goBack();
			}
		}

	}

	private void onAuthorizUrlCallback(String authorizUrl) {
		webView.loadUrl(authorizUrl);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView session cookies are wiped only after a successful login.
		// CookieSyncManager.createInstance is needed before CookieManager on older Android
		// versions.
		if(userLogin) {
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		}
	}
	
	public void customTitleBar() {
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_weibo);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.weibo_login);
		Button backBtn = (Button) findViewById(R.id.back);
		// Back clicks go to this activity's inherited onClick.
		backBtn.setOnClickListener(this);
	}

	@Override
	public User call() throws Exception {
    	OAuth oAuth = OAuth.getInstance();
    	String token = weiboParam.oauthToken;
    	String tokenSecret = weiboParam.oauthTokenSecret;
		String nickName = oAuth.getUserInfo(token, tokenSecret);
    	if(nickName == null) {
    		nickName = "Android_"+UUID.randomUUID().toString();
    	}
    	weiboParam.nick = nickName;
		return getHttpApi().sinaLogin(nickName, token, tokenSecret, weiboParam.userId);
	}
	
	@Override
	public void onCallback(User user) {
		dismissProgressDialog();
		if(user.isState()) {
			userLogin = true;
			user.setOauthToken(weiboParam.oauthToken);
			user.setOauthTokenSecret(weiboParam.oauthTokenSecret);
			user.setId(weiboParam.userId);
			user.setNickName(weiboParam.nick);
			user.setWeibo(true);
			saveUser(user);
			if(!user.isAlreadySignIn()) {
				startService(new Intent(this, DataService.class).putExtra("flag", 5));
			}
			if(user.isFirstLogin()) {
				startActivity(new Intent(this, RegisterBindPhoneActivity.class));
			}
			setResult(RESULT_OK);
			finish();
		} else if(isEmpty(user.getError())) {
			showToast(R.string.login_failure);
		} else {
			showToast(user.getError());
		}
	}
	
	private void showProgressDialog() {
    	// An earlier dialog is closed before mPD is replaced, so only the latest one stays open.
    	dismissProgressDialog();
    	mPD = QLoadingDialog.createDialog(this);
    	mPD.setMessage(getString(R.string.login_server));
    	mPD.show();	
	}
	
	private void dismissProgressDialog() {
		// mPD is null if the authorize page never started, for example when onCallback runs first.
		if(mPD != null) {
			mPD.dismiss();
		}
	}
	
	private void onAccessTokenCallback(String callbackUrl) {
		// If parsing gives null or a user is already logged in, only share mode acts. Otherwise
		// the activity simply stays open.
		weiboParam = CommUtil.parseWeiboAsscessToken(callbackUrl);
		if(weiboParam!=null && !isLogin()) {
			// Starts call() on a worker with onCallback as its callback.
			doAsync(this, this);
		} else {
			if(share) {
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeSessionCookie();
				CookieSyncManager.getInstance().sync();
				dismissProgressDialog();
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
