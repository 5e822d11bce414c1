/*
 * Shows an ad or site page in a WebView with back, forward and refresh controls, a favorite toggle
 * in the title bar and a share menu. initView builds the page address from an "aid" extra or a
 * "url" extra. For a logged-in user on a site page it adds the stored ticket as a token, sending
 * the first open through the passport URL, or it fetches a ticket first when none is stored. The
 * fields url, url2 and pageUrl are shared by initView, requestTicket, the ticket broadcast
 * receiver and onActivityResult, and each of them reloads the WebView from these fields. Login
 * (request 2000) and Weibo authorization (request 1009) come back through onActivityResult, which
 * refreshes the follow status and the ticket.
 */
package com.galdemex.qcard.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.FollowStatus;
import com.galdemex.qcard.domain.Ticket;
import com.galdemex.qcard.domain.WeiboParam;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.widget.LoadingButton;
import com.galdemex.qcard.widget.QLoadingDialog;
import com.galdemex.qcard.widget.QWebViewClient;

import java.net.URLEncoder;

/**
 * Listens to the title-bar LoadingButton both for favorite toggles and for touches, so favoriting
 * can be blocked until the user logs in.
 */
public class AdDetailActivity extends AsyncBaseActivity<BasicType> implements LoadingButton.OnFavoriteListener, View.OnTouchListener{

	// 定点ID
	private String aid;
	private WebView webView;
	private ImageButton backPage;
	private ImageButton goPage;
	private ImageButton refreshPage;
	private ImageButton transmitBtn;
	/**
	 * url is the address most recently loaded; url2 is the site page with the token added
	 * directly, reused after Weibo binding; pageUrl is the address before any token or passport
	 * wrapping.
	 */
	private String url,url2,pageUrl;
	/**
	 * True when the page lives under getWebUrl(); only then is a token or passport redirect added.
	 */
	private boolean siteUrl;
	private String cityId;
	private View loadView;
	/**
	 * Created in onActivityResult and closed in dismissDialog.
	 */
	QLoadingDialog mPD;
	
	// 注册广播
	private  BroadcastReceiver ticketReceiver;
	/**
	 * True while the refresh icon is shown; false while a reload runs and the button acts as
	 * cancel.
	 */
	private boolean refresh = true;
	private LoadingButton favoriteBtn;
	
	private IWXAPI api;
	private final String weixinAppId = "YOUR_WEIXIN_APP_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_detail);
		
		//微信分享注册id
		api = WXAPIFactory.createWXAPI(this, weixinAppId);
		api.registerApp(weixinAppId);
		
		// Registered here and unregistered in onDestroy, one to one.
		registerTicketBroadcastReceiver();
		
		// Must run before initView, whose logged-out branch calls favoriteBtn.cancelFavorite() on
		// the button looked up here.
		customTitleBar();
		initView();
	}
	
	private void initView() {
		cityId = getCityId(); 
		backPage = (ImageButton) findViewById(R.id.back_page);
		goPage = (ImageButton) findViewById(R.id.go_page);
		refreshPage = (ImageButton) findViewById(R.id.refresh_page);
		transmitBtn = (ImageButton) findViewById(R.id.transmit);
		
		backPage.setOnClickListener(this);
		goPage.setOnClickListener(this);
		refreshPage.setOnClickListener(this);
		transmitBtn.setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.webview);
		// The q_loading view handed to QWebViewClient.
		View loadView = findViewById(R.id.q_loading);
		webView.getSettings().setJavaScriptEnabled(true);// 与js交互
		webView.getSettings().setUseWideViewPort(true);// 自适应屏幕
		webView.getSettings().setSupportZoom(false);// 不支持缩放
		webView.getSettings().setLightTouchEnabled(true);
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		
		webView.setWebChromeClient(new QWebChromeClient());
		webView.setWebViewClient(new QWebViewClient(this, loadView));
		
		aid = getIntent().getStringExtra("aid");
		if (aid != null) {
			// With aid "42" this gives getWebUrl() + "m/42?layout=app&appid=3&city_id=" followed
			// by the city id.
			url = getWebUrl() + "m/"+ aid +"?layout=app&appid=3&city_id="+getCityId();
			siteUrl = true;
		} else {
			url = getIntent().getStringExtra("url");
			// Without an "aid" extra the "url" extra must be present, or startsWith is called on
			// null.
			if (url.startsWith(getWebUrl())) {
				siteUrl = true;
				// The text after "s/" or "m/" and before any "?" becomes aid: for "s/17?x=1",
				// _index is 4 and aid is "17", and the app parameters are joined with "&". For
				// "s/17" they start with "?". If the remainder is just "s/", aid stays null.
				String url_sub = url.substring(getWebUrl().length());
				if (url_sub.startsWith("s/")) {
					int _index = url_sub.indexOf("?");
					if (_index != -1) {
						aid = url_sub.substring(2, _index);
					} else if (url_sub.length()>2){
						aid = url_sub.substring(2);
					}
					url+=(_index != -1 ? "&" : "?")+"layout=app&appid=3";
				} else if (url_sub.startsWith("m/")) {
					int _index = url_sub.indexOf("?");
					if (_index != -1) {
						aid = url_sub.substring(2, _index);
					} else if (url_sub.length()>2){
						aid = url_sub.substring(2);
					}
					// Only "m/" pages also get the city id.
					url+=(_index != -1 ? "&" : "?")+"layout=app&appid=3&city_id="+getCityId();
				}
			} else {
				// Foreign URLs keep siteUrl false and are loaded as they are, with no token.
				showToast(R.string.qrcode_is_not_validate);
			}
			
		}
		// Keeps the address before any token so that later rebuilds do not add a second token.
		pageUrl = url;
		
		if (isLogin() && siteUrl) {
			
			
			// On the first open, url2 keeps the page with its token, while url loads the passport
			// URL with the page encoded as its "url" parameter. Clearing firstOpen makes later
			// opens load the page directly with the token.
			if(isFirstOpen() && !isEmpty(getTicket())){
				url2 = url + "&token=" + getTicket();
				url=getPassportUrl()+"?token="+getTicket()+"&appid=3&url="+URLEncoder.encode(url);
				setFirstOpen(false);
				startLoad();
				webView.loadUrl(url);
			}else{
				
				// With no ticket stored, the loading view shows while requestTicket fetches one;
				// its callback loads the page.
				if (isEmpty(getTicket())) {
					startLoad();
					requestTicket();
				}else{
					url+="&token="+getTicket();
					url2 = url;
					startLoad();
					webView.loadUrl(url);
				}
			}
			// Sets the favorite button to match the server's follow state for aid.
			getFollowStatus();
		} else {
			// Logged-out users and foreign pages get an unset favorite button and the page without
			// a token.
			favoriteBtn.cancelFavorite();
			startLoad();
			webView.loadUrl(url);
		}
	}
	/**
	 * Fetches a ticket off the main thread. When the result is not null it stores the ticket,
	 * wraps pageUrl in the passport URL for site pages and loads url. A null ticket loads nothing.
	 */
	private void requestTicket() {
		AsyncUtil.doAsync(this, new Callable<Ticket>() {
			@Override
			public Ticket call() throws Exception {
				return QCardHttpApi.getInstance().getTicket();

			}
		}, new Callback<Ticket>() {
			@Override
			public void onCallback(Ticket ticket) {

				if (ticket != null) {
					setTicket(ticket.getResult());
					if (siteUrl) {
						url=getPassportUrl()+"?token="+getTicket()+"&appid=3&url="+URLEncoder.encode(pageUrl);
						setFirstOpen(false);
					}
					webView.loadUrl(url);
				}
			}
		});
	}
	/**
	 * Looks up the loading view again so that QWebChromeClient can hide it.
	 */
	public void startLoad() {
		super.startLoad();
		loadView = findViewById(R.id.q_loading);
	};
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back_page: 
				if (webView.canGoBack()) {
					// 后退上一页
					startLoad();
					webView.goBack();
				}
				break;
			case R.id.go_page: 
				if (webView.canGoForward()) {
					// 前进到下一页
					startLoad();
					webView.goForward();
				}
				break;
			case R.id.refresh_page: 
				// Toggles between reload and stop; dismissDialog restores the refresh icon once
				// loading ends.
				if (refresh) {
					//如果显示刷新图标
					// 刷新当前页
					startLoad();
					refresh = false;
					refreshPage.setImageResource(R.drawable.page_cancel_selector);
					webView.reload();
					
				} else {
					refresh = true;
					//如果显示取消图标
					refreshPage.setImageResource(R.drawable.page_refresh_selector);
					//停止刷新
					webView.stopLoading();
					
				}
				break;
			case R.id.transmit:
				// Dialog id 1 is built by onCreateDialog; Activity keeps managed dialogs, so
				// ShareDialog is created once and then reused.
				showDialog(1);
				break;

		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			return ShareDialog();
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Item positions map to actions: 0 Weibo, 1 SMS, 2 email, 3 WeChat, so the order of
	 * R.array.share_name must match.
	 */
	private Dialog ShareDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_single_choice) // 目前是分享标题
						.setItems(R.array.share_name, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (whichButton == 0) {
									dialog.dismiss();
									// 微博
									shareWeibo();
								} else if (whichButton == 1) {
									dialog.dismiss();
									//发送信息
									CommUtil.sendSMS(AdDetailActivity.this,getString(R.string.sms_content));
								} else if (whichButton == 2) {
									dialog.dismiss();
								    //发送邮件
									CommUtil.sendEmail(AdDetailActivity.this, getString(R.string.email_subject),getString(R.string.email_content));
								} else if (whichButton == 3) {
									shareWeixin();
								}
							}
						}).create();
	}
	
	/**
	 * A bound user shares at once; otherwise the OAuth screen opens with request 1009, and
	 * onActivityResult binds the account and then shares.
	 */
	private void shareWeibo() {
		BasicUser user = getCurrentUser();
		if (user != null && user.isBindSina()) {
			doShareWeibo();
		} else {
			bindWeibo();
		}
	}

	/**
	 * Shares aid with the current city. Success shows the award points; failure shows the server
	 * error, or a generic message when that error is empty.
	 */
	private void doShareWeibo() {
		AsyncUtil.doAsync(AdDetailActivity.this, R.string.doing_share_weibo,
				new Callable<BasicType>() {

					@Override
					public BasicType call() throws Exception {
						return getHttpApi().shareWeibo(aid, cityId);
					}

				}, new Callback<BasicType>() {
					@Override
					public void onCallback(BasicType basic) {
						if (basic.isState()) {
							showAwardPointsToast(SHARE,basic.getAwardPoint());
						} else {
							if (isEmpty(basic.getError())) {
								showToast(R.string.share_weibo_failure);
							} else {
								showToast(basic.getError());
							}

						}
					}
				});
	}

	/**
	 * On success marks the cached user as bound and shares straight away, so the user does not
	 * have to pick Weibo again.
	 */
	private void doBindWeibo(final String uid,final String nick,final String oauthToken,final String oauthTokenScrect) {
		AsyncUtil.doAsync(AdDetailActivity.this, R.string.doing_share_weibo,
				new Callable<BasicType>() {

					@Override
					public BasicType call() throws Exception {
						return getHttpApi().bindWeibo(uid, nick,
								oauthToken, oauthTokenScrect);
					}

				}, new Callback<BasicType>() {
					@Override
					public void onCallback(BasicType basic) {
						if (basic.isState()) {
							BasicUser user = getCurrentUser();
							if (user != null) {
								user.setBindSina(true);
							}
							doShareWeibo();
							showToast(R.string.bind_weibo_success);
						} else {
							if (isEmpty(basic.getError())) {
								showToast(R.string.bind_weibo_failure);
							} else {
								showToast(basic.getError());
							}

						}
					}
				});
	}

	private void bindWeibo() {
		startActivityForResult(new Intent(this, WeiboOAuthActivity.class)
				.putExtra("share", true), 1009);
	}
	
	/**
	 * Sends the SMS text as a plain-text message to a WeChat chat session, after checking that
	 * WeChat is installed.
	 */
	private void shareWeixin(){
		boolean isAppInstalled = api.isWXAppInstalled();
	    if (!isAppInstalled) {
	    	showToast(R.string.weixin_not_install);
	    } else {
	    	String title = getString(R.string.sms_content);
	    	WXTextObject textObj = new WXTextObject();
	    	textObj.text = title;

	        // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
	        WXMediaMessage msg = new WXMediaMessage();
	        msg.mediaObject = textObj;
	        msg.description = title;

	        // 构造一个Req
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
	        req.message = msg;
	        req.scene = SendMessageToWX.Req.WXSceneSession;
	        
	        // 调用api接口发送数据到微信
	        api.sendReq(req);
	    }
	}
	
	/**
	 * Returns the type followed by the current milliseconds, or only the milliseconds for a null
	 * type, so each request gets a distinct id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Runs the follow-status lookup for aid and updates favoriteBtn to match.
	 */
	private void getFollowStatus() {
		AsyncUtil.doAsync(this, 
				new Callable<FollowStatus>() {
					@Override
					public FollowStatus call() throws Exception {
						return getHttpApi().getFollowStatus(aid);
                    }
		}, 
				new Callback<FollowStatus>() {
					@Override
					public void onCallback(FollowStatus followStatus) {
						if(followStatus.isFollow()){
							favoriteBtn.favorite();
						}else{
							favoriteBtn.cancelFavorite();
						}
					}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After login, clears the cache and shows mPD; requestTicket's callback reloads the page,
		// and dismissDialog closes the dialog.
		if (requestCode == 2000 && resultCode == RESULT_OK) {
			//处于登入状态
			//重新加载加载webview
			
			mPD = QLoadingDialog.createDialog(this);
			webView.clearCache(true);
			mPD.setMessage(getString(R.string.request_refresh));
			mPD.show();
			webView.clearView();
			
			getFollowStatus();
			requestTicket();
		}
		
		// After Weibo authorization, an empty url2 means no page has been loaded with a token yet,
		// so only the follow status is refreshed. Otherwise the tokenized page is reloaded and the
		// account is bound using the values stored in WeiboParam.
		if (requestCode == 1009 && resultCode == RESULT_OK) {
			//需要清除缓存
			webView.clearView();
			if (isEmpty(url2)) {
				mPD = QLoadingDialog.createDialog(this);
				webView.clearCache(true);
				mPD.setMessage(getString(R.string.request_refresh));
				mPD.show();
				webView.clearView();
				getFollowStatus();
			}else{
				startLoad();
				webView.clearCache(true);
				webView.loadUrl(url2);
				//绑定微博
				WeiboParam weiboParams = WeiboParam.getInstance();
				doBindWeibo(weiboParams.userId, weiboParams.nick,weiboParams.oauthToken, weiboParams.oauthTokenSecret);
			}
			requestTicket();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Needs FEATURE_CUSTOM_TITLE requested before setContentView; it installs the title layout and
	 * wires the back and favorite buttons.
	 */
	public void customTitleBar() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_ad_detail);
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		favoriteBtn = (LoadingButton) findViewById(R.id.favorite);
		favoriteBtn.setOnFavoriteListener(this);
		favoriteBtn.setOnTouchListener(this);
	}
	/**
	 * Returning false lets a logged-in user's touch reach the favorite handling. A logged-out
	 * user's touches are all consumed, and ACTION_UP opens login with request 2000.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isLogin()) {
			return false;
		} else {
			if(event.getAction()==MotionEvent.ACTION_UP){
				startActivityForResult(new Intent(this,
						LoginActivity.class),2000);
			}
			return true;
		}
	}
	
	/**
	 * On ACTION_TICKET_CHANGE, site pages are rebuilt from pageUrl: url2 gets the direct tokenized
	 * page and url the passport wrap of it. Other pages just reload url.
	 */
	protected void registerTicketBroadcastReceiver(){
		ticketReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				
				if (siteUrl) {
					url = pageUrl+"&token="+getTicket();
					url2 = url;
					url=getPassportUrl()+"?token="+getTicket()+"&appid=3&url="+URLEncoder.encode(url);
					setFirstOpen(false);
				}
				webView.loadUrl(url);
				
			}
		};
		
		IntentFilter filter = new IntentFilter(ACTION_TICKET_CHANGE);
		registerReceiver(ticketReceiver, filter);
	}
	

	/**
	 * Clears the field so the receiver is not kept after onDestroy.
	 */
	protected void unRegisterTicketBroadcastReceiver(){

		this.unregisterReceiver(ticketReceiver);
		ticketReceiver = null;

	} 

	/**
	 * Restores the refresh icon if a reload was in progress and closes mPD if one was created.
	 */
	public void dismissDialog() {
		if (!refresh) {
			refresh = true;
			refreshPage.setImageResource(R.drawable.page_refresh_selector);
		} 
		if (mPD != null) {
			mPD.dismiss();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterTicketBroadcastReceiver();
	}
	//收藏监听事件
	@Override
	public void favorite(boolean isfavorite) {
		if(isfavorite){
			doAsync(new Callable<BasicType>(){

				@Override
				public BasicType call() throws Exception {
					return getHttpApi().followAd(aid);
				}
				
			},new Callback<BasicType>(){

				@Override
				public void onCallback(BasicType pCallbackValue) {
					if(pCallbackValue.isState()){
						favoriteBtn.favorite();
						sendBroadcast(new Intent(ACTION_FAVORITE_CHANGE).putExtra("flag", 0));
						showAwardPointsToast(FOLLOWADS,pCallbackValue.getAwardPoint());
					}else{
						showToast(R.string.favorite_failure);
					}
				}
				
			});	
		}else{
			doAsync(new Callable<BasicType>(){

				@Override
				public BasicType call() throws Exception {
					return getHttpApi().delFollowAd(aid);
				}
				
			},new Callback<BasicType>(){

				@Override
				public void onCallback(BasicType pCallbackValue) {
					if(pCallbackValue.isState()){
						favoriteBtn.cancelFavorite();
						sendBroadcast(new Intent(ACTION_FAVORITE_CHANGE).putExtra("flag", 0));
						showToast(R.string.cancel_favorite_success);
					}else{
						showToast(R.string.cancel_favorite_failure);
					}
				}
				
			});	
		}
	}
	
	
	/**
	 * Hands any download URL to an ACTION_VIEW intent instead of downloading inside the WebView.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Replaces page alert() calls with a dialog that cannot be dismissed without a button. The
	 * JsResult is therefore always confirmed or cancelled, and Cancel also hides the loading view.
	 */
	public class QWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog alertDialog = new AlertDialog.Builder(AdDetailActivity.this)
					.setTitle("提示")
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
									dialog.dismiss();
									if (loadView != null) {
										loadView.setVisibility(View.GONE);
										stopLoad();
									}
									
								}
							}).setCancelable(false).create();
			alertDialog.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
		
		/**
		 * Hides the loading view before the page's unload prompt is handled.
		 */
		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			if (loadView != null) {
				loadView.setVisibility(View.GONE);
			}
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}
	}

}
