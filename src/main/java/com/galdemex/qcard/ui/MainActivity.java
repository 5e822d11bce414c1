/*
 * Hosts the app's main tabbed screen, where a radio-button menu selects one of four child-activity
 * tabs. The scan and favorite buttons open other screens for a result instead, when the user is
 * logged out. On creation it reads a URL stored on the application object and clears it. If that
 * URL has a token, it checks or logs in that account before routing to the tab or detail screen
 * the URL names. A logout broadcast can reset or redirect the menu, and the back key opens an exit
 * dialog that may add a launcher shortcut.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.google.zxing.client.android.CaptureActivity;
import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCard;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.async.LoginTask;
import com.galdemex.qcard.async.LogoutTask;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.Result;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.util.DialogUtil;

/**
 * Listens to each of the five menu buttons itself; the menu has five buttons but the TabHost only
 * four tabs.
 */
public class MainActivity extends TabActivity implements
		OnCheckedChangeListener {

	public static final String HOME = "home";
	public static final String COLLECTION = "collection";
	public static final String TREASURE = "treasure";
	public static final String MINE = "mine";
	public static final String SCAN = "scan";

	/**
	 * REQUEST_SCAN marks the capture screen's result; REQUEST_FAVORITE marks a login started from
	 * the favorite button or from the logout broadcast.
	 */
	private final int REQUEST_SCAN = 1000;
	private final int REQUEST_FAVORITE = 1001;
	/**
	 * Action of the broadcast the receiver handles; its int extra "flag" picks the reaction.
	 */
	public static final String ACTION_LOGOUT = "q_action_logout";
	private BroadcastReceiver logoutReceiver;
	private TabHost mTabHost;
	private RadioGroup menuGroup;
	private RadioButton homeBtn;
	private RadioButton welfareBtn;
	private RadioButton scanBtn;
	private RadioButton treasureBtn;
	private RadioButton favoriteBtn;
	/**
	 * Holds the id of the last menu button that showed a tab, not a tab index, so it can be
	 * checked again after scan or a cancelled login.
	 */
	private int mCurrentTab;
	private QCardApplication application;

	/**
	 * True only on the first run; initView reads it and clears the stored value, and the exit
	 * dialog uses it to offer a shortcut.
	 */
	private boolean first;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView; fromUrl runs last because
		// routing checks buttons found in initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		registerLogoutBroadcastReceiver();
		// DataService gets flag 1 here and is stopped again in onDestroy.
		startService(new Intent(this, DataService.class).putExtra("flag", 1));
		initTab();
		initView();
		showPrivay();
		fromUrl();
	}

	private void showPrivay() {
		boolean isShow = new Preference(this).isShowPrivacy();
		if (isShow) {
			overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
			startActivity(new Intent(this, PrivacyActivity.class));
		}
	}

	/**
	 * Set by fromUrl and read later by async callbacks and dialog listeners, so they outlive the
	 * call that filled them.
	 */
	private String authority;
	private String token;
	private String adId;
	private User dbUser;

	/**
	 * Example: for a URL with authority "orderdetail" and query "123&token=abc", token is "abc"
	 * and adId is "123". A query without '&' stays whole, and so does one starting with '&', since
	 * indexOf returns 0, not > 0.
	 */
	public void fromUrl() {
		if (QCardApplication.getInstance().getFromUrl() != null) {
			Uri uri = Uri
			.parse(QCardApplication.getInstance().getFromUrl());
			// The stored URL is cleared, so it is handled once.
			QCardApplication.getInstance().setFromUrl(null);
			if (uri != null) {
				// Read before checkUser because onUidCallback compares its id with the token's
				// user.
				dbUser = QCardDBApi.getInstance(this).getUser();
				authority = uri.getAuthority();
				token = uri.getQueryParameter("token");
				String query = uri.getQuery();
				if (query != null && query.indexOf("&") > 0) {
					query = query.substring(0, query.indexOf("&"));
				}
				adId = query;
				checkUser();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Closes the screen when global app state such as the city name is not set.
		if(QCard.getInstance()==null || QCardApplication.getInstance().getCityName()==null){
			finish();
		}
	}
	
	/**
	 * Set when the user declines the account switch; it then stops the order detail screen opening
	 * for a token link.
	 */
	private boolean isCancel;

	/**
	 * Three paths: no token routes at once; a logged-in user has the token's user id fetched
	 * first; otherwise the app logs in with the token.
	 */
	private void checkUser() {
		if (!isEmpty(token)) {
			if (QCardApplication.getInstance().isLogin()) {
				AsyncUtil.doAsync(getCurrentActivity(),
						R.string.check_user, new Callable<Result>() {
					@Override
					public Result call()
							throws Exception {
						return QCardHttpApi
								.getInstance()
								.getUserIdByToken(token);
					}

				}, new Callback<Result>() {

					@Override
					public void onCallback(
							Result result) {
						onUidCallback(result.getResult(),authority);
					}

				});
			} else {
				loginWithToken();
			}
		} else {
			gotoActivity();
		}
	}

	/**
	 * A null uid or the stored user's own id routes directly; a different id shows dialog 1, which
	 * asks whether to change account.
	 */
	protected void onUidCallback(String uid,String authority) {
		if (uid != null && !uid.equals(dbUser.getId())) {
			showDialog(1);
		} else {
			gotoActivity();
		}
	}


	private void loginWithToken() {
		new QLoginTask(getCurrentActivity()).run();
	}

	private void gotoActivity() {
		// Unknown or missing authorities do nothing. Checking a menu button switches the tab
		// through onCheckedChanged.
		if ("hot".equals(authority)) {
			menuGroup.check(R.id.menu_home);
		} else if ("welfarelist".equals(authority)) {
			menuGroup.check(R.id.menu_welfare);
		} else if ("treasurelist".equals(authority)) {
			menuGroup.check(R.id.menu_treasure);
		} else if ("orderlist".equals(authority)) {
			menuGroup.check(R.id.menu_favorite);
		} else if ("orderdetail".equals(authority)) {
			// Opens only for links without a token or when the switch was not declined; with token
			// "abc" and cancel pressed, nothing opens.
			if(isEmpty(token) || !isCancel){
				startActivity(new Intent(this, OrderDetailActivity.class)
				.putExtra("orderId", adId));
			};
		} else if ("welfaredetail".equals(authority)) {
			startActivity(new Intent(this, AdDetailActivity.class).putExtra(
					"aid", adId));
		} else if ("treasuredetail".equals(authority)) {
			startActivity(new Intent(this, LotteryActivity.class).putExtra(
					"aid", adId));
		}
	}

	/**
	 * Whitespace-only strings count as empty, so a token of "  " takes the no-token path.
	 */
	public boolean isEmpty(String str) {
		if (str == null || "".equals(str.trim())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate before clearing cookies and stopping the
		// service.
		unRegisterLogoutBroadcastReceiver();
		((QCardApplication) getApplication()).clearCookie();
		stopService(new Intent(this, DataService.class));
	}

	private void initView() {
		Preference preference = new Preference(this);
		first = preference.isFirst();
		if (first) {
			preference.setFirst(false);
		}
		menuGroup = (RadioGroup) findViewById(R.id.menu_group);
		homeBtn = (RadioButton) findViewById(R.id.menu_home);
		welfareBtn = (RadioButton) findViewById(R.id.menu_welfare);
		scanBtn = (RadioButton) findViewById(R.id.menu_scan);
		treasureBtn = (RadioButton) findViewById(R.id.menu_treasure);
		favoriteBtn = (RadioButton) findViewById(R.id.menu_favorite);

		// Each button gets the listener, so onCheckedChanged fires for both the unchecked and the
		// newly checked button.
		homeBtn.setOnCheckedChangeListener(this);
		welfareBtn.setOnCheckedChangeListener(this);
		scanBtn.setOnCheckedChangeListener(this);
		treasureBtn.setOnCheckedChangeListener(this);
		favoriteBtn.setOnCheckedChangeListener(this);
	}

	private void initTab() {
		application = (QCardApplication) getApplication();
		mTabHost = getTabHost();
		mTabHost.setup();
		// Indicators are empty because the radio group is the visible menu; tabs are switched by
		// their tag constants.
		TabSpec tabSpec = mTabHost.newTabSpec(HOME).setIndicator("")
				.setContent(new Intent(this, HomeActivity.class));
		mTabHost.addTab(tabSpec);
		tabSpec = mTabHost.newTabSpec(COLLECTION).setIndicator("")
				.setContent(new Intent(this, CollectionActivity.class));
		mTabHost.addTab(tabSpec);
		tabSpec = mTabHost.newTabSpec(TREASURE).setIndicator("")
				.setContent(new Intent(this, TreasureActivity.class));
		mTabHost.addTab(tabSpec);
		tabSpec = mTabHost.newTabSpec(MINE).setIndicator("")
				.setContent(new Intent(this, MineActivity.class));
		mTabHost.addTab(tabSpec);
		// Matches the first tab added, which TabHost shows by default.
		mCurrentTab = R.id.menu_home;
	}

	/**
	 * Checking the button switches the tab through onCheckedChanged, so mCurrentTab stays in step.
	 */
	public void goTreasuerListPage() {
		menuGroup.check(R.id.menu_treasure);
	}

	public void goOrderListPage() {
		menuGroup.check(R.id.menu_favorite);
	}

	public void goWafareListPage() {
		menuGroup.check(R.id.menu_welfare);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Scan has no tab, so after it returns the previously selected button is checked again.
		if (requestCode == REQUEST_SCAN) {
			menuGroup.check(mCurrentTab);
		} else if (requestCode == REQUEST_FAVORITE && resultCode == RESULT_CANCELED) {
			menuGroup.check(mCurrentTab);
		} else if (requestCode == REQUEST_FAVORITE && resultCode == RESULT_OK) {
			// Login succeeded; the favorite button is already checked, so only the tab and
			// mCurrentTab need setting.
			mCurrentTab = R.id.menu_favorite;
			mTabHost.setCurrentTabByTag(MINE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The guard ignores the callback for the button being unchecked.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.menu_home:
				mCurrentTab = R.id.menu_home;
				mTabHost.setCurrentTabByTag(HOME);
				MobclickAgent.onEvent(this, "首页页面");
				break;
			case R.id.menu_welfare:
				mCurrentTab = R.id.menu_welfare;
				mTabHost.setCurrentTabByTag(COLLECTION);
				MobclickAgent.onEvent(this, "精选页面");
				break;
			// Scan leaves mCurrentTab unchanged so onActivityResult can restore the previous
			// button.
			case R.id.menu_scan:
				MobclickAgent.onEvent(this, "拍二维码");
				startActivityForResult(new Intent(this, CaptureActivity.class),
						REQUEST_SCAN);
				break;
			case R.id.menu_treasure:
				MobclickAgent.onEvent(this, "宝库页面");
				mCurrentTab = R.id.menu_treasure;
				mTabHost.setCurrentTabByTag(TREASURE);
				break;
			case R.id.menu_favorite:
				// The favorite tab needs a login; the button stays checked while LoginActivity
				// runs, and its result decides what follows.
				if (QCardApplication.getInstance().isLogin()) {
					mCurrentTab = R.id.menu_favorite;
					mTabHost.setCurrentTabByTag(MINE);
				} else {
					startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_FAVORITE);
				}
				break;
			default:
				break;
			}
		}
	}

	protected void registerLogoutBroadcastReceiver() {
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as 0: that returns to home and starts DataService with
				// flag 3, while 1 opens the favorite tab or asks for a login.
				int flag = intent.getIntExtra("flag", 0);
				if (flag == 0) {
					homeBtn.setChecked(true);
					startService(new Intent(context, DataService.class)
					.putExtra("flag", 3));
				} else if (flag == 1) {
					if(QCardApplication.getInstance().isLogin()){
						mCurrentTab = R.id.menu_favorite;
						menuGroup.check(mCurrentTab);	
					}else{
						startActivityForResult(new Intent(context, LoginActivity.class), REQUEST_FAVORITE);
					}
				}
			};

		};
		IntentFilter filter = new IntentFilter(ACTION_LOGOUT);
		registerReceiver(logoutReceiver, filter);
	}

	protected void unRegisterLogoutBroadcastReceiver() {
		unregisterReceiver(logoutReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed to show the exit dialog; other keys return false without calling
		// super.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openConfirmDialog();
			handled = true;
		}
		return handled;
	}

	public void openConfirmDialog() {
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the exit dialog and id 1 the account-change dialog; showDialog keeps the created
		// dialog for later calls.
		return id== 0 ? exitDialog() : id == 1 ? changeAccountDialog() : super
				.onCreateDialog(id);
	}

	public Dialog exitDialog() {
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shortcut is added only on first run and while the dialog's checkbox (default
				// true) stays checked.
				if (first && shortcut) {
					addShortcut();
				}
				finish();
			}
		};
		OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shortcut = isChecked;
			}
		};
		return DialogUtil.createExitDialog(this, onClickListener,
				onCheckedChangeListener, first);
	}

	public Dialog changeAccountDialog() {
		OnClickListener onOkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming logs the current account out, then logs in with the link's token;
				// QLoginTask then routes.
				new LogoutTask(MainActivity.this, new Callback<BasicType>() {

					@Override
					public void onCallback(BasicType pCallbackValue) {
						loginWithToken();
					}

				}).execute();
			}
		};
		OnClickListener onCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining keeps the current account and still routes, except for order details.
				isCancel = true;
				gotoActivity();
			}
		};
		return DialogUtil.createDialogWithTwoButton(this, getString(R.string.change_account),
				R.string.cancel, R.string.activite,
				onOkListener, onCancelListener, Gravity.CENTER);
	}

	/*
	 * 添加快捷图标
	 */
	private void addShortcut() {

		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式的标题
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// Asks the launcher not to create a second copy of the shortcut.
		shortcut.putExtra("duplicate", false);
		// The shortcut starts the welcome screen as the app's main entry.
		Intent intent = new Intent(this, WelcomeActivity.class)
		.setAction(Intent.ACTION_MAIN);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 快捷方式的图标
		ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
				this, R.drawable.qcard_icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcut);

	}

	/**
	 * Updated by the exit dialog's checkbox and read when the user confirms exit.
	 */
	boolean shortcut = true;

	private class QLoginTask extends LoginTask {

		public QLoginTask(Activity activity) {
			// The token field is read when the task is built, so it must already be set by
			// fromUrl.
			super(activity, MainActivity.this.token);
		}

		@Override
		public void onLoginCallback(boolean success) {
			// On failure nothing happens; on success the current child activity is told the
			// account changed, then the link is routed.
			if (success) {
				Activity activity = MainActivity.this.getCurrentActivity();
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).onAccountChange();
				}
				gotoActivity();
			} 
		}
	}

}
