/*
 * Shows one lottery ad and runs a draw for it. The ad comes from the intent or is fetched by id,
 * and fills the title, counts, value and image. The start toggle launches a ShotLayout game while
 * a background thread asks the server for the result, which reaches the UI through a Handler no
 * sooner than five seconds later; a six-second timeout counts a loss. gameOver then stops the game
 * and shows a no-hit, physical-prize or code dialog, and dismissing it resets the game. A touch
 * check on the toggle blocks the draw without login, enough points or the ad's permission, and a
 * successful login or binding reloads the ad.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Treasure;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.DialogUtil;
import com.galdemex.qcard.widget.Rotate3dAnimation;
import com.galdemex.qcard.widget.ShotLayout;

/**
 * 抽奖页面
 * 
 */
public class LotteryActivity extends BaseGameActivity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener {

	/**
	 * The ad on screen; it may start as the intent's copy and is replaced by the server's copy
	 * when the fetch returns.
	 */
	private Ad ad;
	private String aid;
	private TextView titleText;
	private TextView descText;
	private TextView takeinNumText;
	private TextView totalText;
	private TextView valueText;
	private ImageView imageView;
	private ImageButton detailBtn;
	private ImageButton toImgBtn;
	private ToggleButton startBtn;

	private ShotLayout shotLayout;

	private TextView pointsHintText;

	private ViewGroup allContainer;
	private ViewGroup imgContainer;
	private ViewGroup detailContainer;

	/**
	 * Set only for a win whose item type is C; code then holds the value shown in the code dialog.
	 */
	private boolean isVirtual;// 虚拟商品
	private String code;// 优惠码

	private String eventId;

	/**
	 * Outcome of the current round. It is cleared when the toggle is checked and set by the result
	 * handler; orderId is later passed to the address screen after a physical prize.
	 */
	private boolean win;
	private String orderId;

	private String cityId;

	/**
	 * Set by the request thread just before it posts a result or failure, so the six-second
	 * timeout message knows whether to count a loss.
	 */
	private boolean hasResult = false;

	private boolean create;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content; the custom title
		// is what customBackTitleBar fills.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lottery);
		customBackTitleBar(R.string.treasure, R.drawable.page_share_selector);
		create = true;
		initView();
		// 可能传递Ad对象,也可能只传id
		ad = (Ad) getIntent().getSerializableExtra("ad");
		aid = getIntent().getStringExtra("aid");
		getData();
	}

	/**
	 * With a passed Ad, its fields are shown at once and its id is used. The ad is then always
	 * fetched again by id and city, and initData runs again with the server's copy. With only the
	 * aid extra, the fields stay empty until the fetch returns.
	 */
	public void getData() {
		if (ad != null) {
			aid = ad.getId();
			initData();
		}
		AsyncUtil.doAsync(this, R.string.request_server, new Callable<Ad>() {
			@Override
			public Ad call() throws Exception {
				return getHttpApi().getAdDetailById(aid, getCityId());
			}
		}, new com.galdemex.qcard.async.Callback<Ad>() {
			@Override
			public void onCallback(Ad result) {
				ad = result;
				initData();
			}
		});
	}

	@Override
	protected void initView() {
		super.initView();
		// 音效设置监听
		soundSwitch.setOnCheckedChangeListener(this);

		shotLayout = (ShotLayout) findViewById(R.id.game);

		allContainer = (ViewGroup) findViewById(R.id.all_container);// 整个界面(所有控件都放在里面,其中的一部分控件会有翻转动画)

		// 主图
		imgContainer = (ViewGroup) findViewById(R.id.image_container);// 图片界面
		imgContainer.setOnClickListener(this);// 中间整个图片区域

		// 详细描述界面
		detailContainer = (ViewGroup) findViewById(R.id.detail_container);// 详细描述界面
		detailContainer.setOnClickListener(this);// 中间整个描述区域

		startBtn = (ToggleButton) findViewById(R.id.switcher);
		startBtn.setOnClickListener(this);
		// The switcher has touch, click and check listeners; onTouch runs first and can consume
		// the release so the toggle never becomes checked.
		startBtn.setOnCheckedChangeListener(this);
		// 增加touch事件,用来控制是否可以开始游戏
		startBtn.setOnTouchListener(this);

		titleText = (TextView) findViewById(R.id.title);
		descText = (TextView) findViewById(R.id.desc);
		descText.setOnClickListener(this);// 简短描述区域
		takeinNumText = (TextView) findViewById(R.id.take_in_num);
		totalText = (TextView) findViewById(R.id.total_num);
		valueText = (TextView) findViewById(R.id.total_value);

		imageView = (ImageView) findViewById(R.id.img);

		detailBtn = (ImageButton) findViewById(R.id.detail);
		detailBtn.setOnClickListener(this);

		toImgBtn = (ImageButton) findViewById(R.id.to_img);
		toImgBtn.setOnClickListener(this);

		pointsHintText = (TextView) findViewById(R.id.points_hint);

	}

	private void initData() {
		// eventId is the id sent with hitTreasure; costPoints is compared with currentPoints in
		// onTouch.
		eventId = ad.getId();
		costPoints = ad.getCostPoint();

		titleText.setText(ad.getTitle());
		descText.setText(ad.getDesc());
		takeinNumText.setText(String.format(getString(R.string.take_in_num), ad.getCount3()));
		totalText.setText(String.format(getString(R.string.total_num), ad.getCount2()));

		// count1 is split by 100 into a whole part and a two-digit fraction, zero-padded below 10:
		// 1205 gives 12 and 5, shown as "12.05"; 1250 gives "12.50".
		int yuan = ad.getCount1() / 100;
		int jiao = ad.getCount1() % 100;
		if (jiao < 10)
			valueText.setText(String.format(getString(R.string.total_value1), yuan + ".0" + jiao));
		else
			valueText.setText(String.format(getString(R.string.total_value1), yuan + "." + jiao));
		if (ad.getImg() != null) {
			Drawable loadingDrawable = getResources().getDrawable(R.drawable.hot_default_image);
			ImageLoader.start(ad.getImg(), imageView, loadingDrawable, loadingDrawable);
		}
		// 获取城市id
		cityId = getCityId();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The base class handles its own views first. The image area and detail button flip
		// forward (0 to 90, then 270 to 360); the short text, to_img button and detail area flip
		// back (360 to 270, then 90 to 0).
		switch (v.getId()) {
		case R.id.image_container: // 主图
		case R.id.detail:
			applyRotation(1, 0, 90);
			break;
		case R.id.desc: // 促销描述文字
		case R.id.to_img:
		case R.id.detail_container: // 详细描述
			applyRotation(-1, 360, 270);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the checked transition starts a round. The setChecked(false) in gameOver calls back
		// here with false and does nothing. Outcome fields are cleared so a previous round's prize
		// cannot carry over, and clicks stay off until the game has stopped.
		if (buttonView.getId() == R.id.switcher && isChecked) {
			win = false;
			isVirtual = false;
			code = null;
			mStart = true;
			startBtn.setClickable(false);
			playGame();
		}

		// The sound switch only forwards its state to the game view.
		if (buttonView.getId() == R.id.sound_switch) {
			if (isChecked) {
				// 开启声音开关,播放音效
				shotLayout.setSound(true);
			}
			else {
				// 关闭声音开关,停止音效
				shotLayout.setSound(false);
			}
		}
	}

	/**
	 * Clears win and isVirtual; code, orderId and the game view are left as they are.
	 */
	public void showError(Exception e) {
		win = false;
		isVirtual = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 只有当触发动作是Action_Up时才去进行各种校验
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.switcher:
				if (isLogin()) {
					// 检查积分够不够
					if (currentPoints < costPoints) {
						showToast(R.string.point_can_not_enough);
						return true;
					}
					// 检查是否可以抽奖
					else if (!ad.isCanHit()) {
						// 弹出不能抽奖的理由
						showCannotHitDialog(ad.getHitReason(), ad.getHitResult());
						return true;
					}
				}
				else {
					Intent intent = new Intent(this, LoginActivity.class);
					// Login is required before playing; its result reloads the ad.
					startActivityForResult(intent, 1000);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The animation starts before the request; both the result and the timeout paths end in
	 * gameOver.
	 */
	public void playGame() {
		shotLayout.startGame();
		showPointsToast();
		getResult();
	}

	private void getResult() {
		// Reset each round, before the thread starts.
		hasResult = false;
		// A Handler made here binds to the calling thread, the UI thread when reached from
		// onCheckedChanged, so handleMessage may touch views. Message 1 carries a result, 2 marks
		// a failure and 3 is the timeout.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Treasure mTreasure = (Treasure) msg.obj;
					// create is false after onDestroy, so a late result or failure does not touch
					// the destroyed layout or open dialogs.
					if (create) {
						String entityOrderId = mTreasure.getEntityOrderId();
						orderId = entityOrderId;
						// An empty order id means no prize; any other is a win. Item type C (any
						// case, since equalsIgnoreCase) gives a code, and R a physical prize. For
						// any other type, isVirtual and code keep the false and null set at round
						// start, so the physical-prize dialog is shown.
						if (isEmpty(entityOrderId)) {
							win = false;
						}
						else {
							win = true;
							if ("C".equalsIgnoreCase(mTreasure.getItemType())) {
								isVirtual = true;
								code = mTreasure.getCodeNo();
							}
							else if ("R".equalsIgnoreCase(mTreasure.getItemType())) {
								isVirtual = false;
								code = null;
							}
						}
						gameOver();
					}

				}
				else if (msg.what == 2) {
					if (create) {
						win = false;
						gameOver();
					}
				}
				else if (msg.what == 3) {
					// 超时仍无结果,按未中奖处理
					if (!hasResult) {
						if (create) {
							win = false;
							gameOver();
						}
					}
				}
			}
		};

		new Thread() {
			public void run() {
				// The call's duration is measured and the thread sleeps for the rest of 5000 ms,
				// so the game runs about five seconds. For example, a 1200 ms call sleeps 3800 ms.
				// A call or failure taking 5000 ms or more posts nothing, and the 6000 ms timeout
				// then ends the round as a loss.
				long startTime = System.currentTimeMillis();
				try {
					Treasure treasure = getHttpApi().hitTreasure(eventId, cityId, getCurrentUser().getMobile());
					long endTime = System.currentTimeMillis();
					long takeTime = endTime - startTime;
					if (takeTime < 5000) {
						Thread.sleep(5000 - takeTime);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = treasure;
						// Set before sending so that hasResult is already true when the handler
						// sees the timeout message one second later.
						hasResult = true;
						handler.sendMessage(msg);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					long endTime = System.currentTimeMillis();
					if (endTime - startTime < 5000) {
						Message msg = new Message();
						msg.what = 2;
						hasResult = true;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
		// Posted as soon as the thread starts, 6000 ms ahead, one second after the earliest
		// possible result.
		handler.sendEmptyMessageDelayed(3, 6000);
	}

	private void gameOver() {
		// ShotLayout receives the outcome and calls back once it has stopped. Only then is the
		// toggle re-enabled and unchecked and a dialog chosen.
		shotLayout.stop(win, new com.galdemex.qcard.async.Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mStart = false;
				startBtn.setClickable(true);
				startBtn.setChecked(false);
				if (win) {
					if (isVirtual) {
						// Dialog ids 0, 1 and 3 must match the ids handled in onCreateDialog. The
						// code dialog is built anew, as its text holds this round's code.
						removeDialog(3);
						showDialog(3);
					}
					else {
						showDialog(1);
					}
				}
				else {
					showDialog(0);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 0, 1 and 3 map to the no-hit, physical-prize and code dialogs, and any other id goes
		// to the base class. Managed dialogs are built once per id and then reused.
		return id == 0 ? NoHitDialog() : id == 1 ? HitEntityDialog() : id == 3 ? HitVirtualDialog() : super.onCreateDialog(id);
	}

	// 未中奖
	private Dialog NoHitDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.lottery_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);
		dialog.setCancelable(true);
		// The layout's ok button closes the managed dialog, which also fires onDismiss.
		Button cancelBtn = (Button) dialog.findViewById(R.id.ok);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(0);
			}
		});
		// Closing by button or, as it is cancelable, by back both reach onDismiss and reset the
		// game.
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a login (1000), or an email (1100) or mobile (1101) binding succeeds, the ad is
		// reloaded so isCanHit and the hit reason are current.
		if (requestCode == 1000 && resultCode == RESULT_OK)
			getData();
		if (requestCode == 1100 && resultCode == RESULT_OK)
			getData();
		if (requestCode == 1101 && resultCode == RESULT_OK)
			getData();
	}

	// 中奖为实物
	private Dialog HitEntityDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.hit_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);
		dialog.setCancelable(true);
		Button okBtn = (Button) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(1);
				// Passes the order id from this round's win to the address screen.
				startActivity(new Intent(LotteryActivity.this, AddressListActivity.class).putExtra("orderId", orderId));
			}
		});
		dialog.setOnDismissListener(this);
		return dialog;
	}

	// 不能抽奖时的提示,可引导绑定邮箱或者手机
	private void showCannotHitDialog(String hitReason, String hitResult) {
		// hitResult picks the button. The bind-email string opens BindEmailActivity with request
		// 1100, and the bind-mobile string opens BindMobileActivity with 1101, both under the bind
		// label. Anything else, null included, gets the OK label and no listener. Comparing from
		// the literal keeps a null hitResult from throwing.
		int btnTxt = R.string.bind_at_once;
		View.OnClickListener onClickListener;
		if ("fenzhongpaipai://bindemail?".equals(hitResult)) {
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LotteryActivity.this, BindEmailActivity.class);
					startActivityForResult(intent, 1100);
				}
			};
		}
		else if ("fenzhongpaipai://bindmobile?".equals(hitResult)) {
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LotteryActivity.this, BindMobileActivity.class);
					startActivityForResult(intent, 1101);
				}
			};
		}
		else {
			btnTxt = R.string.ok;
			onClickListener = null;
		}
		// Shown directly rather than through showDialog, and no dismiss listener is set, so
		// closing it does not reset the game.
		Dialog dialog = DialogUtil.createCannotHitDialogWithOneButton(this, hitReason, btnTxt, onClickListener, Gravity.CENTER);
		dialog.show();
	}

	// 中奖为虚拟商品
	private Dialog HitVirtualDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.hit_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);
		dialog.setCancelable(true);
		Button okBtn = (Button) dialog.findViewById(R.id.ok);
		okBtn.setText(R.string.got_it);
		TextView tv = (TextView) view.findViewById(R.id.title);
		// The text is fixed when the dialog is built, taking code from the current round.
		tv.setText("恭喜您获得了优惠码:" + code + ",请到我的订单中查看详情!");
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(3);
			}
		});
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs when any of the three result dialogs closes, readying the game view for the next
		// round.
		shotLayout.reset();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after teardown; messages already queued on the result handler still arrive and
		// check this flag.
		create = false;
		shotLayout.destory();
	}

	/**
	 * 翻转效果 1为主图到详细描述 -1为详细描述到主图
	 */
	private void applyRotation(int position, float start, float end) {
		// The container's centre is the pivot; width and height are 0 before the first layout.
		final float centerX = allContainer.getWidth() / 2.0f;
		final float centerY = allContainer.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 200, true);
		// Each half lasts 500 ms, so a full flip takes about a second. Fill-after holds the
		// edge-on pose until the second half starts.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayView(position));
		allContainer.startAnimation(rotation);
	}

	/**
	 * Carries the direction to SwapViews; posting it to the container queues the swap on the UI
	 * thread after the end callback returns.
	 */
	private final class DisplayView implements Animation.AnimationListener {
		private int mReverse;

		public DisplayView(int reverse) {
			mReverse = reverse;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			allContainer.post(new SwapViews(mReverse));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	private final class SwapViews implements Runnable {
		private int mReverse;

		public SwapViews(int reverse) {
			mReverse = reverse;
		}

		@Override
		public void run() {
			// The faces are swapped while edge-on, then the second half turns around the image's
			// centre. Direction 1 shows the detail area turning 270 to 360; otherwise the image
			// area turns 90 to 0.
			final float centerX = imageView.getWidth() / 2.0f;
			final float centerY = imageView.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			if (mReverse == 1) {
				imgContainer.setVisibility(View.GONE);
				detailContainer.setVisibility(View.VISIBLE);
				detailContainer.requestFocus();
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 150, false);
			}
			else {
				detailContainer.setVisibility(View.GONE);
				imgContainer.setVisibility(View.VISIBLE);
				imgContainer.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 150, false);
			}
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			allContainer.startAnimation(rotation);
		}
	}

}
