/*
 * Runs a shake-to-roll dice game: an accelerometer shake or a tap on the phone prompt starts a
 * round when the player has enough points. A round plays a looping roll sound, vibrates, shakes
 * the cup and asks the server for the result on a background thread. When the shake animation
 * ends, gameOver shows the dice faces and posts the cup-open animation. The open animation's end
 * shows the result dialog, and dismissing that dialog closes the cup and restores the prompt.
 * mStart marks a running round, and mResult carries the server answer from the network thread to
 * the UI thread.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.Treasure;
import com.galdemex.qcard.util.CommUtil;

import java.util.HashMap;
import java.util.Map;

public class DiceActivity extends BaseGameActivity implements SensorEventListener,Animation.AnimationListener,DialogInterface.OnDismissListener,CompoundButton.OnCheckedChangeListener{
	private SensorManager mSensorManager;
	private Vibrator vibrator;//手机震动
	private ImageView diceContainerView;//骰子盒
	private Animation shakeAnimation;//骰子抖动动画
	private ViewGroup diceResultView;
	private Animation openAnimation;//骰子盒打开动画
	private Animation closeAnimation;//骰子盒关闭动画
	private ImageView diceView1;//骰子1
	private ImageView diceView2;//骰子2
	private ImageView diceView3;//骰子3
	private Matrix diceMartix1;//骰子1视图矩阵
	private Matrix diceMartix2;//骰子2视图矩阵
	private Matrix diceMartix3;//骰子3视图矩阵
	private Handler handler;//骰子盒动画处理器
	private ViewGroup phoneView;//获取骰子的手机容器
	private ImageView leftArrow;//手机左箭头
	private ImageView rightArrow;//手机右箭头
	private ImageView phoneIcon;//获取骰子的按钮
	private SoundPool soundPool;
	private View winnerLayout;//显示中奖信息的容器
	/**
	 * Stream id returned by soundPool.play for the looping roll sound; used to stop it and to
	 * change its volume.
	 */
	private int rollId;
	private DicePointRule dicePointRule;
	private Button diceRuleBtn;//显示游戏规则的按钮 
	/**
	 * Key 1 holds the sound id returned by SoundPool.load in onCreate; soundHandler looks it up to
	 * play the roll sound.
	 */
	Map<Integer,Integer> soundMap=new HashMap<Integer,Integer>();
	/**
	 * Reset to 1, 2, 3 at the start of each round and shown as the faces when no result arrives in
	 * time.
	 */
	private int point1,point2,point3;//记录骰子点数
	/**
	 * 0 means no prize; gameOver accepts only levels 1 to 6 from the result.
	 */
	private int level;//记录抽中的奖品等级
	/**
	 * Written by the network thread in getDiceResult and read on the UI thread, hence volatile.
	 */
	private volatile Treasure mResult;//抽奖结果
	/**
	 * The last result dialog; startGame dismisses it if it is still showing when a new round
	 * begins.
	 */
	Dialog dialog;
	
	//音效处理器
    Handler soundHandler=new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch(msg.what){
    		case 1:
    			// Plays only if the round is still running. Loop -1 repeats the sound until
    			// gameOver stops rollId. A getVolume() of 7 gives full volume 1.0, and 3 gives
    			// about 0.43.
    			if(mStart){
					float streamVolume=(float) getVolume()/7.0f;
	    			rollId=soundPool.play(soundMap.get(1),streamVolume, streamVolume, 0, -1, 1);
	    			soundPool.setVolume(rollId, streamVolume, streamVolume);	
				}
    			break;
    	 	}
    	};
    };
    
    //手机图标动画处理器
    Handler phoneHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// Cycles the tag 1→2→3→4→1, showing phone_1, phone_2, phone_3, phone_2 at 500 ms
    		// steps. initPhoneIcon must set the tag before the first message, because getTag() is
    		// dereferenced here.
    		if(phoneIcon.getTag().equals("1")){
    			phoneIcon.setTag("2");
    			phoneIcon.setImageResource(R.drawable.phone_1);
    		}else if(phoneIcon.getTag().equals("2")){
    			phoneIcon.setTag("3");
    			phoneIcon.setImageResource(R.drawable.phone_2);
    		}else if(phoneIcon.getTag().equals("3")){
    			phoneIcon.setTag("4");
    			phoneIcon.setImageResource(R.drawable.phone_3);
    		}else if(phoneIcon.getTag().equals("4")){
    			phoneIcon.setTag("1");
    			phoneIcon.setImageResource(R.drawable.phone_2);
    		}
    		// Reschedules itself indefinitely; onDestroy removes the pending message.
    		phoneHandler.sendEmptyMessageDelayed(1, 500L);
    	}
    };
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dice);
		customBackTitleBar(R.string.shark_dice, R.drawable.page_share_selector);
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        soundMap.put(1, soundPool.load(this, R.raw.diceplay, 1));
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		soundSwitch.setOnCheckedChangeListener(this);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		diceContainerView = (ImageView)findViewById(R.id.dice_container);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.dice_container_shake);
		shakeAnimation.setAnimationListener(this);
		openAnimation = AnimationUtils.loadAnimation(this, R.anim.dice_container_open);
		openAnimation.setAnimationListener(this);
		openAnimation.setFillAfter(true);
		closeAnimation = AnimationUtils.loadAnimation(this, R.anim.dice_container_close);
		closeAnimation.setAnimationListener(this);
		diceResultView = (ViewGroup)findViewById(R.id.dice_result);
		diceResultView.setVisibility(View.GONE);
		diceView1 = (ImageView)findViewById(R.id.dice_1);
		diceView2 = (ImageView)findViewById(R.id.dice_2);
		diceView3 = (ImageView)findViewById(R.id.dice_3);
		// setImageMatrix takes effect only with the MATRIX scale type, so this must be set before
		// the rotations are applied.
		diceView1.setScaleType(ImageView.ScaleType.MATRIX);
		diceView2.setScaleType(ImageView.ScaleType.MATRIX);
		diceView3.setScaleType(ImageView.ScaleType.MATRIX);
		diceMartix1 = new Matrix();
		diceMartix2 = new Matrix();
		diceMartix3 = new Matrix();
		// Rotates dice 1 by 30° and dice 3 by -45° about image point (43, 43); dice 2 keeps the
		// identity matrix.
		diceMartix1.setRotate(30F, 43F, 43F);
		diceMartix3.setRotate(-45F, 43F, 43F);
		diceView1.setImageMatrix(diceMartix1);
		diceView2.setImageMatrix(diceMartix2);
		diceView3.setImageMatrix(diceMartix3);
		// Routes message 1 (open the cup) and message 2 (close the cup) to handle.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				handle(msg.what);
			}
		};
		phoneView = (ViewGroup)findViewById(R.id.phone_view);
		phoneView.setOnClickListener(this);
		phoneIcon = (ImageView)findViewById(R.id.phone_icon);
		handler.sendEmptyMessageDelayed(3, 100L);
		leftArrow = (ImageView)findViewById(R.id.left_arrow);
		rightArrow = (ImageView)findViewById(R.id.right_arrow);
		winnerLayout = findViewById(R.id.winner_layout);
		winnerLayout.setVisibility(View.GONE);
		diceRuleBtn = (Button)findViewById(R.id.dice_rule);
		diceRuleBtn.setOnClickListener(this);
		currentPoints = getPoint();
		pointsText.setText("" + currentPoints);
		// With the extra present the cost is known at once. Otherwise it arrives only in
		// initData's callback, and a round started before then compares against whatever
		// costPoints already holds.
		dicePointRule = (DicePointRule)getIntent().getSerializableExtra("diceRulePoint");
		if(dicePointRule!=null){
			costPoints = dicePointRule.getCostPoint();
		}else{
			initData();
		}
		initPhoneIcon();
	}
	
	private void initData(){
		AsyncUtil.doAsync(this,R.string.request_diceinfo_server, new Callable<DicePointRule>() {
			public synchronized DicePointRule call() throws Exception {
				// Assigns the field as well, so the callback reads dicePointRule rather than its
				// argument.
				dicePointRule = getHttpApi().getDicePointRule();
				return dicePointRule;
			}
		}, new Callback<DicePointRule>() {
			public void onCallback(DicePointRule diceRulePoint) {
				initPoints();
			}
		}
		);
	};
	
	private void initPoints(){
		costPoints = dicePointRule.getCostPoint();
	}
	
	/**
	 * Message 1 ends the round and opens the cup; fillAfter on openAnimation keeps the cup drawn
	 * open. Message 2 closes the cup only if no new round has started since it was posted.
	 */
	public void handle(int what){
		if(what == 1){
			mStart = false;
			diceContainerView.startAnimation(openAnimation);
		}else if(what == 2){
			if(!mStart){
				diceContainerView.startAnimation(closeAnimation);
			}
		}
	};

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.phone_view:
				if(isLogin()){
					startGame();
				}else{
					// A logged-out tap opens login instead of playing.
					startActivityForResult(new Intent(this,LoginActivity.class), 1000);
				}
			break;
			case R.id.dice_rule:
				// The rule page is blocked while a round is running.
				if(mStart){
					showToast("正在抽奖，请稍后...");
				}else{
					Intent intent = new Intent(this, DiceRuleActivity.class);
					intent.putExtra("diceRulePoint", dicePointRule);
					startActivity(intent);
				}
			break;
		}
	}

	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		float[] values = event.values;
		if(type == Sensor.TYPE_ACCELEROMETER){
			// Accelerometer values are in m/s² and include gravity (about 9.8). Only a real shake
			// pushes an axis past 14; a phone at rest never triggers a roll. Logged out, a shake
			// starts nothing (a tap on phone_view asks to log in).
			if(isLogin() && (Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math.abs(values[2]) > 14)){
				startGame();
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	
	
	/**
	 * 开始游戏
	 */
	public void startGame(){
		// Without enough points only a toast is shown. Otherwise mStart below keeps repeated shake
		// events during one shake from starting overlapping rounds.
		if(currentPoints < costPoints){
			showToast(R.string.point_can_not_enough);
		}else{
			// The dismissal runs onDismiss → resetDice while mStart is still false, so message 2
			// is posted. When handle(2) runs 50 ms later, mStart is true, so the new round's cup
			// is not closed.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			diceResultView.setVisibility(View.GONE);
			if(!mStart){
				showPointsToast();
				soundHandler.sendEmptyMessageDelayed(1, 10);
				phoneView.setVisibility(View.GONE);
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
				mStart = true;
				vibrator.vibrate(1000L);
				diceContainerView.startAnimation(shakeAnimation);
				getDiceResult();
			}
		}
	}
	
	/**
	 * 获取游戏结果
	 */
	private void getDiceResult(){
		// Clears the previous round: no result, no prize, and fallback faces 1, 2, 3.
		mResult = null;
		level = 0;
		point1 = 1;
		point2 = 2;
		point3 = 3;
		new Thread(){
			public void run() {
				long starttime = System.currentTimeMillis();
				Treasure result = null;
				try {
					result = getHttpApi().playDice(getCityId());
					long endtime = System.currentTimeMillis();
					// 只接受在摇动动画结束前返回的结果
					if(endtime - starttime < 4950L){
						mResult = result;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			};
		}.start();
	}
	
	/**
	 * 游戏结束
	 */
	public void gameOver() {
		mStart=false;
		// Removes a pending start message as well, in case the 10 ms delayed play has not yet
		// fired, then stops the playing loop.
		soundHandler.removeMessages(1);
		soundPool.stop(rollId);
		if(mResult != null){
			String resultpoint = mResult.getResultPoint();
			// A level outside 1 to 6 leaves level at 0, so the no-prize dialog is shown even
			// though a result arrived.
			if(mResult.getLevel()>0&&mResult.getLevel()<7){
				level = mResult.getLevel();
			}
			// Reads at most the first three characters, one digit per die: "351" gives faces 3, 5
			// and 1. A shorter string leaves the remaining points at their defaults.
			for(int i = 0;i< resultpoint.length() && i < 3;i++){
				int point = CommUtil.parseInt(resultpoint.charAt(i) + "");
				if(i == 0){
					point1 = point;
					showDiceReslut(diceView1,point);
				}else if(i == 1){
					point2 = point;
					showDiceReslut(diceView2,point);
				}else if(i == 2){
					point3 = point;
					showDiceReslut(diceView3,point);
				}
			}
		}else{
			level = 0;
			showDiceReslut(diceView1,point1);
			showDiceReslut(diceView2,point2);
			showDiceReslut(diceView3,point3);
		}
		diceResultView.setVisibility(View.VISIBLE);
		// Opens the cup 100 ms later through handle(1); the open animation's end then shows the
		// dialog.
		handler.sendEmptyMessageDelayed(1, 100);
	}
	
	/**
	 * 重置骰子
	 */
	public void resetDice(){
		// With no round running, the cup closes after 50 ms. If a new round is already running,
		// only the result view is hidden.
		if(!mStart){
			handler.sendEmptyMessageDelayed(2, 50);
		}else{
			diceResultView.setVisibility(View.GONE);
		}
	}

	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * 动画结束事件
	 */
	public void onAnimationEnd(Animation animation) {
		// Chains the round: shake end → gameOver, open end → dialog, close end → prompt shown
		// again.
		if(animation == shakeAnimation){
			gameOver();
		}else if(animation == openAnimation){
			showHitDialog();
		}else if(animation == closeAnimation){
			phoneView.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			diceResultView.setVisibility(View.GONE);
		}
	}

	public void onAnimationRepeat(Animation animation) {
		
	}
	
	private void showHitDialog(){
		dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mView = LayoutInflater.from(this).inflate(R.layout.dice_no_hit_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(mView, params);
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);
		Button close = (Button)dialog.findViewById(R.id.close);
		Button ruleBtn = (Button)dialog.findViewById(R.id.rule_btn);
		ImageView dice1 = (ImageView)mView.findViewById(R.id.dice_1);
		ImageView dice2 = (ImageView)mView.findViewById(R.id.dice_2);
		ImageView dice3 = (ImageView)mView.findViewById(R.id.dice_3);
		showDiceReslut(dice1,point1);
		showDiceReslut(dice2,point2);
		showDiceReslut(dice3,point3);
		TextView diceHint = (TextView)mView.findViewById(R.id.dice_hit);
		// level > 0 is set only from a non-null mResult in the same round, so mResult is non-null
		// in these branches. A point prize takes precedence over the item type. The ruleBtn tag
		// decides what its click does.
		if(level > 0){//中奖
			close.setVisibility(View.GONE);
			ruleBtn.setTag("hit");
			if(mResult!=null && mResult.getPoint() > 0){
				diceHint.setText("恭喜您中了" + mResult.getPoint() + "个积分\n");
				ruleBtn.setText(R.string.got_it);
			}else if("C".equalsIgnoreCase(mResult.getItemType())){//优惠码
			    ruleBtn.setText(R.string.got_it);
			    diceHint.setText("恭喜您中" + CommUtil.getLevel(level) + "了,奖品为优惠码:\n" 
			    		+ mResult.getCodeNo());
			}else if("R".equalsIgnoreCase(mResult.getItemType())){//实物
				ruleBtn.setText(R.string.write_userinfo);
				diceHint.setText("恭喜您中"+CommUtil.getLevel(level) + "了,请填写收货地址，方便我们寄出");
			}
		}else{
			close.setVisibility(View.VISIBLE);
			ruleBtn.setText(R.string.look_game_rule);
			ruleBtn.setTag("no_hit");
			diceHint.setText("遗憾　没有中奖\n摇一摇　重新掷骰子");
		}
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ruleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a physical-item win leads to the address page, using the result's order id;
				// other wins just dismiss.
				if(v.getTag().equals("hit")){
					if(mResult != null && "R".equalsIgnoreCase(mResult.getItemType())){
						startActivity(new Intent(DiceActivity.this,AddressListActivity.class)
							.putExtra("orderId", mResult.getEntityOrderId()));
					}
				}else{
					Intent intent = new Intent(DiceActivity.this, DiceRuleActivity.class)
						.putExtra("diceRulePoint", dicePointRule);
					startActivity(intent);
				}
				dialog.dismiss();
			}
		});
		// Every dismissal path (close, ruleBtn, or startGame) goes through onDismiss, which resets
		// the cup.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	public void onDismiss(DialogInterface dialog) {
		// Points won are toasted only after the dialog is gone; resetDice then closes the cup.
		if(mResult!=null && mResult.getPoint() > 0){
			showGainPointsToast(mResult.getPoint());
		}
		resetDice();
	}
	
	private void initPhoneIcon(){
		phoneIcon.setTag("1");
		phoneHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Only points 1 to 6 change the image; any other value leaves the previous face shown.
	 */
	private void showDiceReslut(ImageView diceView,int point){
		switch(point){
		case 1:diceView.setImageResource(R.drawable.dice_1);break;
		case 2:diceView.setImageResource(R.drawable.dice_2);break;
		case 3:diceView.setImageResource(R.drawable.dice_3);break;
		case 4:diceView.setImageResource(R.drawable.dice_4);break;
		case 5:diceView.setImageResource(R.drawable.dice_5);break;
		case 6:diceView.setImageResource(R.drawable.dice_6);break;
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.sound_switch:
			// Adjusts the stream of the current or last roll sound; turning the switch off mutes
			// it to volume 0 without stopping it.
			if(isChecked){
				mSound=true;
				float streamVolume=(float) getVolume()/7.0f;
				soundPool.setVolume(rollId, streamVolume, streamVolume);
			}else{
				mSound=false;
				soundPool.setVolume(rollId, 0, 0);
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shakes are counted only between onResume and onPause, when the listener is registered.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling icon loop and frees the sounds once the activity is gone.
		phoneHandler.removeMessages(1);
		soundPool.release();
	}
}
