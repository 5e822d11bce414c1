/*
 * Base screen for the game activities: it shows the player's point balance, rotates a banner of
 * recent winners fetched from the server, and offers a share menu (weibo, SMS, email, weixin).
 * initView is not called from onCreate, so it must run after the layout is set and before
 * onResume, which reads pointsText. currentPoints is the shared balance: a negative value means
 * unknown, and onResume then loads it through MyPointTask. mStart marks a draw in progress, and
 * while it is set, back, share and the winner list are refused. The toast methods and timerHandler
 * messages 2 and 3 keep currentPoints, setPoint and pointsText in step.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.async.PointTask;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.WeiboParam;
import com.galdemex.qcard.domain.Winner;
import com.galdemex.qcard.util.CommUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BaseGameActivity extends BaseActivity{

	/**
	 * Holds two child views; each banner tick fills the hidden one and flips to it.
	 */
	private ViewSwitcher viewSwitcher;
	protected ToggleButton soundSwitch;
	protected TextView pointsText;
	private View winnerLayout;
	/**
	 * Index into winnerList; it only grows and is taken modulo the list size when read.
	 */
	private int position=0;

	private ArrayList<Winner> winnerList;
	
	private IWXAPI api;
	private final String weixinAppId = "WEIXIN_APP_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	/**
	 * Looks up the views, sets up the banner animations and keeps the banner hidden until the
	 * winner list arrives. It seeds currentPoints from getPoint and starts the winner fetch.
	 */
	protected void initView() {
		api = WXAPIFactory.createWXAPI(this, weixinAppId);
		api.registerApp(weixinAppId);
		
		pointsText = (TextView)findViewById(R.id.points);
		pointsText.setOnClickListener(this);
		winnerLayout=findViewById(R.id.winner_layout);
		soundSwitch = (ToggleButton) findViewById(R.id.sound_switch);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		Animation fadeIn = AnimationUtils.loadAnimation(this,R.anim.fadein);
		viewSwitcher.setInAnimation(fadeIn);
		Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.fadeout);
		viewSwitcher.setOutAnimation(fadeOut);
		viewSwitcher.setOnClickListener(BaseGameActivity.this);
		
		winnerLayout.setVisibility(View.INVISIBLE);
		
		// A negative stored value makes onResume hide the balance and ask the server for it.
		currentPoints = getPoint();
		getWinnerList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Three cases: unknown balance and logged in hides the text and fetches it; a known
		// balance (0 or more) is shown; unknown and logged out stays hidden. Example:
		// currentPoints -1 while logged out takes the last branch.
		if(currentPoints < 0 && isLogin()) {
			pointsText.setVisibility(View.GONE);
			// Its onPointCallback stores the returned points in currentPoints and shows the text
			// again.
			new MyPointTask(this);
		}else if(currentPoints >= 0) {
			pointsText.setVisibility(View.VISIBLE);
			pointsText.setText(""+currentPoints);
		}else if(currentPoints < 0) {
			pointsText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every case except the points label first checks mStart, so nothing leaves the screen
		// during a draw.
		switch (v.getId()) {
		case R.id.points:
			MobclickAgent.onEvent(this, "当前积分");
			Intent intent = new Intent(this, MyPointsActivity.class);
			startActivity(intent);
			break;
		case R.id.back:
			if (mStart) {
				showToast("正在抽奖，请稍后...");
			} else {
				finish();
			}
			break;
		case R.id.operation:
			if (mStart) {
				showToast("正在抽奖，请稍后...");
			} else {
				share();
			}
			break;
		case R.id.view_switcher:
			if (mStart) {
				showToast("正在抽奖，请稍后...");
			} else {
				Intent winnerList = new Intent(this,WinnerListActivity.class);
				// winnerList is still null if the fetch has not returned yet.
				winnerList.putExtra("winnerList", this.winnerList);
				startActivity(winnerList);
			}
			break;
		}
	}

	// **************************************分享******************************************************
	private final static int DIALOG_SHARE_ID = 2;
	/**
	 * Matched in onActivityResult to pick out the weibo OAuth screen's result.
	 */
	private final static int REQUEST_BIND_WEIBO = 1009;

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog only calls this the first time for an id, so the share dialog is built once
		// and then reused.
		if (id == DIALOG_SHARE_ID) {
			return ShareDialog();
		} else {
			return super.onCreateDialog(id);
		}
	}

	private void share() {
		showDialog(DIALOG_SHARE_ID);
	}

	private Dialog ShareDialog() {
		return new AlertDialog.Builder(BaseGameActivity.this)
				.setTitle(R.string.alert_dialog_single_choice)
				.setItems(R.array.share_name,
						new DialogInterface.OnClickListener() {

							// whichButton indexes R.array.share_name, so the array order must stay
							// weibo, SMS, email, weixin.
							public void onClick(DialogInterface dialog,int whichButton) {
								if (whichButton == 0) {// 微博
									dialog.dismiss();
									shareWeibo();
								} else if (whichButton == 1) {// 短信
									dialog.dismiss();
									CommUtil.sendSMS(BaseGameActivity.this,getString(R.string.sms_content));
								} else if (whichButton == 2) {// 邮件
									dialog.dismiss();
									CommUtil.sendEmail(BaseGameActivity.this,getString(R.string.email_subject),getString(R.string.email_content));
								} else if(whichButton==3) {//微信
									shareWeixin();
								}
							}
						}).create();
	}

	/**
	 * An unbound or logged-out user first goes through the OAuth screen; its result leads to
	 * doBindWeibo, which then calls doShareWeibo.
	 */
	private void shareWeibo() {
		BasicUser user=getCurrentUser();
		if(user==null || !user.isBindSina()){
			bindWeibo();
		}else {
			doShareWeibo();
		}
	}
	
	private void doShareWeibo() {
		AsyncUtil.doAsync(this, R.string.doing_share_weibo,
				new Callable<BasicType>() {
					public BasicType call() throws Exception {
						return getHttpApi().shareWeibo(null, getCityId());
					}
				}, new Callback<BasicType>() {
					public void onCallback(BasicType basic) {
						if (basic.isState()) {// 获取数据成功
							// On success it shows the awarded points and reloads the balance from
							// the server.
							showAwardPointsToast(SHARE, basic.getAwardPoint());
							new MyPointTask(BaseGameActivity.this);
						} else {
							if(isEmpty(basic.getError())) {
								showToast(R.string.share_weibo_failure);
							}else {
								showToast(basic.getError());
							}
						}
					}
				});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled OAuth screen, does nothing. The credentials are
		// read from the WeiboParam singleton, not from data.
		if((requestCode==REQUEST_BIND_WEIBO)&&(resultCode==Activity.RESULT_OK)){
			WeiboParam weiboParams=WeiboParam.getInstance();
			doBindWeibo(weiboParams.userId,weiboParams.nick,weiboParams.oauthToken,weiboParams.oauthTokenSecret);
		}
	}
	
	private void doBindWeibo(final String uid,final String nick,final String oauthToken,final String oauthTokenScrect){
		AsyncUtil.doAsync(this, R.string.doing_share_weibo,
				new Callable<BasicType>() {
					public BasicType call() throws Exception {
						return getHttpApi().bindWeibo(uid, nick, oauthToken, oauthTokenScrect);
					}
				}, new Callback<BasicType>() {
					public void onCallback(BasicType basic) {
						if (basic.isState()) {// 获取数据成功
							BasicUser user=getCurrentUser();
							if(user!=null){
								// Marking the cached user as bound lets the next share skip the
								// OAuth screen.
								user.setBindSina(true);
							}
							doShareWeibo();
							showToast(R.string.bind_weibo_success);
						} else {
							if(isEmpty(basic.getError())) {
								showToast(R.string.bind_weibo_failure);
							}else {
								showToast(basic.getError());
							}
						}
					}
				});		
		
	}
	
	private void bindWeibo() {
		startActivityForResult(new Intent(this,WeiboOAuthActivity.class).putExtra("share", true),REQUEST_BIND_WEIBO);
	}
	
	/**
	 * Sends the SMS share text as a plain-text message to a chat session, after checking that the
	 * app is installed.
	 */
	private void shareWeixin() {
		if(!api.isWXAppInstalled()) {
			showToast(R.string.weixin_not_install);
			return;
		}
		String text=getString(R.string.sms_content);
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}  
	
	private String buildTransaction(final String type) {
		// Prefixes the current millisecond time with type, e.g. "text" becomes "text" followed by
		// the millis, so each request gets a distinct id.
		return (type == null) ?  String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	} 
	
	/**
	 * Does nothing here; a subclass can override it.
	 */
	public void onStartGame(int costPoints) {
		
	}

	public void onWinPoints(int gainPoints) {
		
	}
	
	/**
	 * 获取中奖信息
	 */
	private Timer timer=new Timer();  
	private boolean destroyed;
	
	/**
	 * Built on the UI thread, so its messages can touch views. Code 1 advances the banner, 2
	 * subtracts costPoints and saves the balance, and 3 only redraws the balance text.
	 */
	Handler timerHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){//大奖数据变化
				// Wraps around the list, e.g. position 7 with 3 winners shows index 1.
				Winner  winner=winnerList.get(position%winnerList.size());
				String content=winner.getSimpleName()+"在"+winner.getDelay()+"获得了"+winner.getItemName();
				TextView  text1=(TextView)viewSwitcher.getNextView().findViewById(R.id.winner_text1);
				ImageView  type1=(ImageView)viewSwitcher.getNextView().findViewById(R.id.winner_type1);
				// Type "D" gets the dice icon; any other type gets the shot icon.
				if(winner.getType().equals("D")) {
					type1.setImageResource(R.drawable.dice_icon);
				} else {
					type1.setImageResource(R.drawable.shot_icon);
				}
				text1.setText(content);
				viewSwitcher.showNext();
				position++;
			}else if(msg.what==2) {
				currentPoints=currentPoints-costPoints;
				setPoint(currentPoints);
				pointsText.setText(""+currentPoints);
			}else if(msg.what==3) {
				pointsText.setText(""+currentPoints);
			}
		}
		
	};
	

	private void getWinnerList(){
		AsyncUtil.doAsync(this, new Callable<Group<Winner>>() {
			@Override
			public Group<Winner> call() throws Exception {
				return getHttpApi().getWinnerList();
			}
		}, new Callback<Group<Winner>>() {

			@Override
			public void onCallback(Group<Winner> data) {
				// A null or empty list, or one that comes back after onDestroy, leaves the banner
				// invisible and schedules no ticks.
				winnerList=data.getData();
				if(winnerList!=null && winnerList.size()>0 && !destroyed) {
					winnerLayout.setVisibility(View.VISIBLE);
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timerHandler.sendEmptyMessage(1);
						}
					}, 0,10*1000);
				}
			}
		});
	}

	
	/**
	 * Shows the balance text and stores the fetched points in currentPoints when the point request
	 * returns.
	 */
	private class MyPointTask extends PointTask {
		
		public MyPointTask(Activity activity) {
			super(activity);
		}

		@Override
		public void onPointCallback(int points) {
			pointsText.setVisibility(View.VISIBLE);
			currentPoints = points;
			pointsText.setText(""+points);
		}
		
	}
	
	/**
	 * Returns the ring stream volume, or 0 when the player has turned sound off through mSound.
	 */
	protected int getVolume() {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int volumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		if (!mSound) {
			volumeLevel = 0;
		}
		return volumeLevel;
	}
	
	/**
	 * True while a draw runs; it blocks back, share and the winner list.
	 */
	protected boolean mStart = false;
	protected boolean mSound = true;
	/**
	 * Negative means the balance is not known yet.
	 */
	protected int currentPoints;
	/**
	 * Points one play costs; showPointsToast and message 2 subtract it.
	 */
	protected int costPoints;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the winner ticks. A cancelled Timer cannot be scheduled again, so a winner list
		// that comes back later schedules nothing.
		destroyed = true;
		timer.cancel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
	    // While a draw runs, back is consumed and ignored; any other key returns false without
	    // reaching super.
	    switch (keyCode) 
	    {  
	    case KeyEvent.KEYCODE_BACK:
	    	if (!mStart) {
	    		return super.onKeyDown(keyCode, event);
	    	} else {
	    		return true;
	    	}
	    }        
	    return false;  
	}
	
	/**
	 * Shows a "-costPoints" toast near the top-right, just below the content area, and deducts the
	 * cost at once. For example, 100 points with costPoints 10 leaves 90, which is saved and
	 * shown.
	 */
	public void showPointsToast() {
		//获得当前窗体的界面（dialog）的尺寸及位置的一个矩形    
		DisplayMetrics dm = new DisplayMetrics();  
		Display display = getWindowManager().getDefaultDisplay();  
		display.getMetrics(dm);     
		Rect rect = new Rect();  
		Window win = this.getWindow();  
		win.getDecorView().getWindowVisibleDisplayFrame(rect);  
		int contentViewTop =   
		        win.findViewById(Window.ID_ANDROID_CONTENT).getTop();  
		// LayoutInflater用来找res/layout/下的custom_toast.xml布局文件并且实例化  
		LayoutInflater inflater = getLayoutInflater();  
		View layout = inflater.inflate(R.layout.custom_toast, null);  
		TextView title = (TextView) layout.findViewById(R.id.toasttext);  
		title.setText("-" + costPoints + "积分");
		Toast toast = new Toast(getApplicationContext());  
	    	// contentViewTop is the content view's top inside the window, so the toast sits 10 px
	    	// below it.
	    	toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, contentViewTop+10);  
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		currentPoints -=costPoints;
		setPoint(currentPoints);
		pointsText.setText(""+currentPoints);
	}
	
	public void showGainPointsToast(int gainPoints){
		//获得当前窗体的界面（dialog）的尺寸及位置的一个矩形      
	      DisplayMetrics dm = new DisplayMetrics();  
	      Display display = getWindowManager().getDefaultDisplay();  
	      display.getMetrics(dm);     
	      Rect rect = new Rect();  
	      Window win = this.getWindow();  
	      win.getDecorView().getWindowVisibleDisplayFrame(rect);  
	      int contentViewTop =   
	              win.findViewById(Window.ID_ANDROID_CONTENT).getTop();  
	// LayoutInflater用来找res/layout/下的custom_toast.xml布局文件并且实例化  
	      LayoutInflater inflater = getLayoutInflater();  
	      View layout = inflater.inflate(R.layout.custom_toast, null);  
	   TextView title = (TextView) layout.findViewById(R.id.toasttext);  
	   title.setText("+" + gainPoints + "积分");
	      Toast toast = new Toast(getApplicationContext());  
	      toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, contentViewTop);  
	      toast.setDuration(Toast.LENGTH_SHORT);
	      toast.setView(layout);
	      toast.show();
	      // Rebases on the stored balance, not currentPoints, e.g. stored 90 plus a gain of 20
	      // gives 110. The label only updates a second later through message 3.
	      currentPoints = getPoint() + gainPoints;
		  setPoint(currentPoints);
		  timerHandler.sendEmptyMessageDelayed(3, 1000);
	}
}
