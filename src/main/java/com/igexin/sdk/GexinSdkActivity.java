/*
 * Shows one pushed message taken from the launching Intent's extras. A "popup" message becomes an
 * alert dialog with an optional image and up to three buttons; a "popupweb" message becomes a
 * full-screen WebView page. onCreate stores the screen size in SdkConfig and the files directory
 * in SdkPaths. onStart reads the ids and the action on every start and builds the view. For
 * popups, onPause sends a broadcast carrying the ids unless canSendBroadcast has been cleared. The
 * static accessors let the listener and web helper classes read this activity's private ids, its
 * WebView and the broadcast flag.
 */
package com.igexin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.igexin.sdk.aidl.GexinMsgService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.NegativeButtonListener;
import unnamed.NeutralButtonListener;
import unnamed.PopupBean;
import unnamed.PopupButton;
import unnamed.PopupKeyListener;
import unnamed.PopupWebBean;
import unnamed.PopupWebViewClient;
import unnamed.PositiveButtonListener;
import unnamed.PushMessage;
import unnamed.SdkConfig;
import unnamed.SdkLogger;
import unnamed.SdkPaths;
import unnamed.CharDecoder;
import unnamed.WebKeyListener;

/**
 * SDK的Activity，用于弹窗消息和网页消息的展现
 * 
 */
public class GexinSdkActivity extends Activity {

	/**
	 * 消息ID
	 */
	private String msgId;
	/**
	 * 消息组ID
	 */
	private String groupId;
	/**
	 * 动作ID
	 */
	private String doActionId;
	/**
	 * 发送广播标识，若为true则在暂停Activity时发送广播
	 */
	private boolean canSendBroadcast = true;
	/**
	 * 弹窗对象
	 */
	private PopupBean popupBean;
	/**
	 * 执行的动作
	 */
	private String action;
	/**
	 * 图片Source编码
	 */
	private String imageSource;
	/**
	 * 消息内容的Json字符串
	 */
	String jsonObjStr;
	/**
	 * 推送消息对象
	 */
	private PushMessage pushMessage;

	/**
	 * The alert currently on screen. showPopupDialog dismisses it before creating a replacement,
	 * and onDestroy dismisses it for popups.
	 */
	private Dialog dialog;

	private AlertDialog.Builder dialogBuilder;

	private PopupWebBean popupWebBean;

	private String imageName;

	Context context;

	private WebView webView;

	public static final int DIALOG_SHOW_MESSAGE = 0;
	
	public static int imgNum = 1;
	
	/**
	 * Reads the screen size again, so the next popup image is scaled against the new orientation's
	 * dimensions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        SdkConfig.screenHeight = dm.heightPixels;
        SdkConfig.screenWidth = dm.widthPixels;	
        SdkLogger.debug("ConfigurationChanged", "ConfigurationChanged OK");
	}

	/**
	 * 构建用于发送广播的Intent
	 * 
	 * @param activity
	 *            Activity
	 * @param cdid
	 *            消息组ID
	 * @param cmsgid
	 *            消息ID
	 * @param cid
	 *            下一个动作ID
	 * @return Intent
	 */
	public static Intent createIntent(GexinSdkActivity activity, String cdid,
			String cmsgid, String cid) {
		return activity.buildIntent(cdid, cmsgid, cid);
	}

	/**
	 * 构建以包名为Action的广播Intent
	 * 
	 * @param cdid
	 * @param cmsgid
	 * @param cid
	 * @return
	 */
	private Intent buildIntent(String cdid, String cmsgid, String cid) {
		// The broadcast's action is the app's own package name and its data a bare package: URI,
		// so receivers must filter on that action.
		Uri data = Uri.parse("package:");
		Intent intent = new Intent(getPackageName(), data);

		Bundle bundle = new Bundle();
		bundle.putString("groupId", cdid);
		bundle.putString("msgId", cmsgid);
		bundle.putString("jsonobjstr", this.jsonObjStr);
		// cid must be a decimal integer string. Otherwise Integer.valueOf throws
		// NumberFormatException, and nothing here catches it.
		bundle.putInt("nextActionId", Integer.valueOf(cid).intValue());
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * 图片source数据解码，即将编码文本解码为Bitmap数据结构
	 * 
	 * @param source
	 * @return
	 */
	private Bitmap decodeBitmap(String source) {
		Bitmap resultBitmap = null;
		char[] chars = source.toCharArray();
		try {
			byte[] temp = CharDecoder.decode(chars, 0);
			resultBitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
		} catch (Exception e) {
			e.printStackTrace();
			return resultBitmap;
		}

		return resultBitmap;
	}

	/**
	 * 获取消息组ID
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public static String getGroupId(GexinSdkActivity activity) {
		return activity.groupId;
	}

	/**
	 * 创建弹窗
	 * 
	 * @param intent
	 *            {@link Intent}
	 * @param popupBean
	 *            PopupBean
	 */
	private void showPopupDialog(Intent intent, PopupBean popupBean) {
		// Builds the popup in stages: title and text, an optional image scaled to fit, then
		// buttons taken from the bean's list. The finished dialog replaces any dialog already
		// showing.
		dialogBuilder = new AlertDialog.Builder(this).setTitle(
				popupBean.getTitle()).setMessage(popupBean.getContent());
		// imageSource comes from the img extra and must not be null; an empty value means the
		// dialog has no image.
		if (!imageSource.equals("")) {
			ImageView imageView = new ImageView(this);
			Bitmap bitmap = null;
			if (imageSource.startsWith("http://")) {
				String path = SdkConfig.imageDir + "/" + groupId
						+ "/" + imageName;
					FileInputStream fis = null; 
					try {
						fis = new FileInputStream(path);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} 
							 
					if(fis != null) {
						bitmap = BitmapFactory.decodeStream(fis);
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			} else {
				bitmap = this.decodeBitmap(imageSource);
			}
			if (bitmap != null) {
				float scaleWidth = 0, scaleHeight = 0;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Each side gets screenSide / (800 or 480) × 350 / imageSide. Example: a 1080×1920
				// screen gives scaleW 2.25 and scaleH 2.4. A 1000×500 image then gives widthDouble
				// 0.7875 and heightDouble 1.68. The second branch picks 0.7875, and the image
				// becomes about 787×393.
				double scaleH = SdkConfig.screenHeight / 800.0;
				double scaleW = SdkConfig.screenWidth / 480.0;
				double heightDouble = (scaleH * 350.0) / height;
				double widthDouble = (scaleW * 350.0) / width;
				// One uniform factor keeps the aspect ratio. It is 1 when both ratios are at least
				// 1, so images are never enlarged. Otherwise it is the smaller ratio, which brings
				// the side that overflows most within its limit.
				if (heightDouble >= 1.0 && widthDouble >= 1.0) {
					scaleWidth = scaleHeight = 1;
				} else if (heightDouble >= 1.0 && widthDouble < 1.0) {
					scaleWidth = scaleHeight = (float)widthDouble;
				} else if (heightDouble < 1.0 && widthDouble >= 1.0) {
					scaleWidth = scaleHeight = (float)heightDouble;
				} else if (heightDouble < 1.0 && widthDouble < 1.0) {
					if (heightDouble > widthDouble) {
						scaleWidth = scaleHeight = (float)widthDouble;
					} else {
						scaleWidth = scaleHeight = (float)heightDouble;
					}
				}
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				// Creates a new scaled copy; the true flag turns on filtering while scaling.
				Bitmap showBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
				imageView.setImageBitmap(showBitmap);
				imageView.setMaxHeight(0);
				imageView.setMinimumHeight(0);
				dialogBuilder.setView(imageView);
			}
		}
		
		// Buttons map by position: first is positive, second is neutral, third is negative.
		// Entries past three are ignored, and an empty list adds no buttons. Each listener
		// receives this activity and the whole bean.
		if (popupBean.getButtons().size() >= 1) {
			PopupButton positiveButton = popupBean.getButtons()
					.get(0);
			dialogBuilder.setPositiveButton(positiveButton.getText(),
					new PositiveButtonListener(this, popupBean));
		}
		if (popupBean.getButtons().size() >= 2) {
			PopupButton neutralButton = popupBean.getButtons()
					.get(1);
			dialogBuilder.setNeutralButton(neutralButton.getText(),
					new NeutralButtonListener(this, popupBean));
		}
		if (popupBean.getButtons().size() >= 3) {
			PopupButton negativeButton = popupBean.getButtons()
					.get(2);
			dialogBuilder.setNegativeButton(negativeButton.getText(),
					new NegativeButtonListener(this, popupBean));
		}

		// onStart calls this on every return to the foreground, so dismissing the old dialog keeps
		// a single alert on screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
		dialog.setOnKeyListener(new PopupKeyListener(this));
	}

	/**
	 * 设置是否在暂停Activity时发送广播
	 * 
	 * @param activity
	 *            GexinSdkActivity
	 * @param flag
	 *            boolean
	 */
	public static boolean setCanSendBroadcast(GexinSdkActivity activity,
			boolean flag) {
		activity.canSendBroadcast = flag;
		return flag;
	}

	/**
	 * 获取消息ID，即在{@link #onStart}中从Intent中解析出来消息ID
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public static String getMsgId(GexinSdkActivity activity) {
		return activity.msgId;
	}

	/**
	 * 获取动作ID，即在{@link #onStart}中从Intent中解析出来动作ID
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public static String getDoActionId(GexinSdkActivity activity) {
		return activity.doActionId;
	}

	/**
	 * 获取展现网页消息的WebView
	 * 
	 * @param activity
	 *            GexinSdkActivity
	 * @return WebView
	 */
	public static WebView getWebView(GexinSdkActivity activity) {
		return activity.webView;
	}

	/**
	 * 系统生命周期变化时调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content is set, so this comes first. The
		// left icon is the platform's info drawable.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);  
	
        // The screen size goes into shared static fields that showPopupDialog reads when scaling
        // images.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        SdkConfig.screenHeight = dm.heightPixels;
        SdkConfig.screenWidth = dm.widthPixels;
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        SdkPaths.filesDir = getFilesDir();
        
        // The application context is kept for the web extension that showWebDialog creates.
        context = getApplicationContext();
	}

	/**
	 * 系统生命周期变化时调用，关闭弹窗
	 */
	@Override
	public void onDestroy() {
		SdkLogger.debug("test", "onDestroy");
		// Only popup messages are dismissed here. action is set in onStart and must be non-null by
		// now.
		if(action.equals("popup") && dialog != null){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 弹窗消息在暂停时，若允许则发送广播
	 */
	@Override
	protected void onPause() {
		// For popups, the intent is built on every pause but sent only while canSendBroadcast is
		// true. It carries groupId, msgId and doActionId, so doActionId must parse as an integer.
		if(action.equals("popup")){
			Intent broadcastIntent = buildIntent(groupId, msgId, doActionId);
			if (canSendBroadcast) {
				sendBroadcast(broadcastIntent);
			}
		}
		
		super.onPause();
	}

	/**
	 * 系统生命周期变化时调用
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 系统生命周期变化时调用，主要用于相关数据的传输、动作的判断等以方便创建弹出窗口
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		// Extras are read again on every start, so they must exist and include an action. An
		// action other than popup or popupweb shows nothing.
		Bundle bun = intent.getExtras();

		msgId = bun.getString("msgid");
		groupId = bun.getString("groupid");
		action = bun.getString("action");
		doActionId = bun.getString("doactionid");
		jsonObjStr = bun.getString("jsonobjstr");

		if (action.equals("popup")) {
			imageSource = bun.getString("img");
			imageName = bun.getString("imgname");
			popupBean = (PopupBean) bun
					.getSerializable("popupBean");
			showPopupDialog(intent, popupBean);
		} else if (action.equals("popupweb")) {
			popupWebBean = (PopupWebBean) bun
					.getSerializable("popupWebBean");
			showWebDialog(intent, popupWebBean);
		}

	}

	/**
	 * 创建WebView展现
	 */
	public void showWebDialog(final Intent intent,
			PopupWebBean popupWebBean) {
		
		// Replaces the content with a new WebView that runs JavaScript and reads msgid and groupid
		// again from the intent. It takes the URL from the url extra unless the bean supplies its
		// own. Before loading, it exposes a GexinSdkWebExtension to page scripts under the name
		// sdk.
		SdkLogger.error("showWebDialog", "intent = " + intent.toString());

		SdkLogger.info("GexinSdk", "GexinSdkActivity showWebDialog()...");

		webView = new WebView(getApplicationContext());
		this.setContentView(webView);
		
		this.webView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setWebViewClient(new PopupWebViewClient(this));
		this.webView.setOnKeyListener(new WebKeyListener(this));
		this.webView.getSettings().setJavaScriptEnabled(true);
		Bundle bundle = intent.getExtras();
		msgId = bundle.getString("msgid");
		groupId = bundle.getString("groupid");

		String url = bundle.getString("url");
		
		SdkLogger.error("showWebDialog", "url = " + url);
		if (popupWebBean.isUseCustomUrl()) {
			url = popupWebBean.getUrl();
		}

		// This is the same "msgid:groupid" key format that pushMessageMap uses. A missing entry
		// leaves pushMessage null, and the extension receives that null.
		String key = msgId + ":" + groupId;
		pushMessage = (PushMessage) GexinMsgService.pushMessageMap.get(key);
		
		this.webView.addJavascriptInterface(new GexinSdkWebExtension(
				GexinSdkActivity.this, GexinSdkActivity.this.context, groupId, msgId, pushMessage),
				"sdk");

		this.webView.loadUrl(url);
	}

}
