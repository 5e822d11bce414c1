/*
 * Base activity that other screens extend. It reports resume and pause to the Umeng analytics
 * agent and ends the process on resume when the QCardApplication instance or its channel is
 * missing. It handles shared title-bar clicks and offers helpers that bind the title-bar layouts
 * to this activity as click listener. Session, city and URL accessors mostly delegate to
 * QCardApplication. saveUser records a logged-in user across application state, the database, a
 * service and a broadcast, while the city receiver and account hooks keep the position and mine
 * buttons current.
 */
package com.galdemex.qcard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.ui.CityListActivity;
import com.galdemex.qcard.ui.DataService;
import com.galdemex.qcard.ui.LoginActivity;

public class BaseActivity extends Activity implements OnClickListener {

	/**
	 * Takes the simple name of the runtime class, so an instance of a subclass gets that
	 * subclass's name rather than BaseActivity.
	 */
	protected String TAG = getClass().getSimpleName();

	/**
	 * True from onResume until the next onPause, so subclasses can tell whether the activity is in
	 * the foreground.
	 */
	protected boolean resume;

	/**
	 * Broadcast action names; registerCityBroadcastReceiver listens for the city action, and
	 * saveUser sends the favorite action.
	 */
	public static final String ACTION_FAVORITE_CHANGE = "q_action_favorite_change";
	protected static final String ACTION_CITY_CHANGE = "q_action_city_change";
	protected static final String ACTION_TICKET_CHANGE = "q_action_ticket_change";
	/**
	 * Page codes for customTitleBar, where only HOME_PAGE selects a layout.
	 */
	public static final int HOME_PAGE = 1; // 首页
	public static final int COLLECTION_PAGE = 2; // 收藏页
	protected static final int LOGIN_MINE = 1; // 跳转到登录

	/**
	 * Flags for showAwardPointsToast; each picks one message for zero or negative points and
	 * another that includes the point count.
	 */
	public static final int REGISTER_PHONE = 1; // 手机号码注册
	public static final int REGISTER_EMAIL = 2; // 邮箱注册
	public static final int BIND_EMAIL = 3; // 绑定邮箱
	public static final int BIND_MOBILE = 4; // 绑定手机
	public static final int EDIT_NICK = 5; // 修改昵称
	public static final int EDIT_PASSWORD = 6; // 修改密码
	public static final int FOLLOWADS = 7; // 收藏
	public static final int SHARE = 8; // 分享

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
		resume = true;
		MobclickAgent.onResume(this);

		// 错误崩溃处理：应用未正常初始化时结束进程
		if (QCardApplication.getInstance() != null && QCardApplication.getInstance().getChannel() != null) {
			// do nothing
		} else {
			// Killing the process here means no subclass onResume code after the super call runs
			// without an initialized application.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		resume = false;
	};

	/**
	 * Shared click handler: the title-bar helpers register this activity as listener, so back,
	 * title, position and mine clicks arrive here, and subclasses overriding it should call super
	 * to keep these cases; unlisted ids do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// The retry button delegates to the onRefresh hook, which does nothing unless overridden.
		case R.id.try_again:
			onRefresh();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_title:
			finish();
			break;
		case R.id.login_key:
			// Opens login with direct_activity set to LOGIN_MINE (1).
			startActivity(new Intent(this, LoginActivity.class).putExtra("direct_activity", LOGIN_MINE));
			break;
		case R.id.position:
			startActivity(new Intent(this, CityListActivity.class));
			break;

		case R.id.mine:
			// A logged-in user's click only hides the button; otherwise login opens with the same
			// extra as login_key.
			if (isLogin()) {
				v.setVisibility(View.GONE);
			} else {
				startActivity(new Intent(this, LoginActivity.class).putExtra("direct_activity", LOGIN_MINE));
			}
			break;
		}
	};

	/**
	 * Empty hook called from the try_again click; subclasses override it to reload their data.
	 */
	public void onRefresh() {
	}

	public QCardHttpApi getHttpApi() {
		return QCardHttpApi.getInstance();
	}

	public BasicUser getCurrentUser() {
		return ((QCardApplication) getApplication()).getCurrentUser();
	}

	/**
	 * Builds a new Preference wrapper on every call instead of caching one.
	 */
	public Preference getPreference() {
		return new Preference(this);
	}

	/**
	 * Passes this activity as the context to the database singleton.
	 */
	public QCardDBApi getDBApi() {
		return QCardDBApi.getInstance(this);
	}

	/**
	 * From here through getPassportUrl, each accessor delegates to QCardApplication, so these
	 * values are shared by every activity; some reach it through getApplication() and some through
	 * getInstance().
	 */
	public String getToken() {
		return ((QCardApplication) getApplication()).getToken();
	}

	public String getPhoneDeviceId() {
		return ((QCardApplication) getApplication()).getPhoneDeviceId();
	}

	public void setToken(String token) {
		((QCardApplication) getApplication()).setToken(token);
	}

	public String getTicket() {
		return ((QCardApplication) getApplication()).getTicket();
	}

	public boolean isLogin() {
		return QCardApplication.getInstance().isLogin();
	}

	public void setLogin(boolean isLogin) {
		QCardApplication.getInstance().setLogin(isLogin);
	}

	public void setTicket(String ticket) {
		((QCardApplication) getApplication()).setTicket(ticket);
	}

	public void setFirstOpen(boolean isFirstOpen) {
		QCardApplication.getInstance().setFirstOpen(isFirstOpen);
	}

	public void setCityId(String id) {
		QCardApplication.getInstance().setCityId(id);
	}

	public void setCityName(String cityName) {
		QCardApplication.getInstance().setCityName(cityName);
	}

	public String getCityId() {
		return QCardApplication.getInstance().getCityId();
	}

	public String getCityName() {
		return QCardApplication.getInstance().getCityName();
	}

	public boolean isFirstOpen() {
		return ((QCardApplication) getApplication()).isFirstOpen();
	}

	public String getWebUrl() {
		return ((QCardApplication) getApplication()).getWebUrl();
	}
	
	public String getWebHelpUrl() {
		return ((QCardApplication) getApplication()).getWebHelpUrl();
	}

	public String getPassportUrl() {
		return ((QCardApplication) getApplication()).getPassportUrl();
	}

	/**
	 * Inflates custom_toast2 and puts the message in its toasttext view; the toast uses the
	 * application context and LENGTH_LONG, so every message shows for the long duration.
	 */
	public void showToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast2, null);
		TextView text = (TextView) layout.findViewById(R.id.toasttext);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * 显示长时间的提示
	 * 
	 * @param message
	 */
	public void showLongToast(String message) {
		// Same result as showToast, because showToast already uses LENGTH_LONG.
		showToast(message);
	}

	/**
	 * 自定义带返回按钮的标题栏
	 * 
	 * @param titleRes
	 *            标题文字资源
	 */
	public void customBackTitleBar(int titleRes) {
		// Needs FEATURE_CUSTOM_TITLE to have been requested before setContentView; the views below
		// are looked up only after this layout is set.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_back_title);
		TextView barTitle = (TextView) findViewById(R.id.bar_title);
		barTitle.setText(titleRes);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		ImageButton operation = (ImageButton) findViewById(R.id.operation);
		// The single-argument form hides the operation button.
		operation.setVisibility(View.GONE);
	}

	public void customBackTitleBar(int titleRes, int icon) {
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_back_title);
		TextView barTitle = (TextView) findViewById(R.id.bar_title);
		barTitle.setText(titleRes);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		ImageButton operation = (ImageButton) findViewById(R.id.operation);
		operation.setImageResource(icon);
		// onClick has no case for R.id.operation, so a subclass using this form must handle that
		// id itself.
		operation.setOnClickListener(this);
	}

	/**
	 * 自定义主界面标题栏
	 * 
	 */
	public void customMainTitleBar(int titleRes) {
		// Does not set the window title layout itself; customTitleBar(HOME_PAGE) must come first
		// so bar_title, position and mine exist.
		TextView barTitle = (TextView) findViewById(R.id.bar_title);
		barTitle.setText(titleRes);
		Button position = (Button) findViewById(R.id.position);
		ImageButton mine = (ImageButton) findViewById(R.id.mine);
		// Concatenating with "" turns a null city name into the text "null" instead of passing
		// null.
		position.setText("" + getCityName());
		position.setOnClickListener(this);
		mine.setOnClickListener(this);
	}

	/**
	 * 自定义标题栏
	 * 
	 * @param page
	 *            该值为1 则为主界面横幅广告界面
	 */
	public void customTitleBar(int page) {
		// Only HOME_PAGE sets a layout; COLLECTION_PAGE or any other value leaves the title
		// unchanged.
		switch (page) {
		case HOME_PAGE:
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_main);
			break;
		}
	}

	/**
	 * 保存用户数据
	 * 
	 * @param user
	 */
	public void saveUser(User user) {
		// Token, user and login flag go into application state and the ticket is cleared before
		// the database write, service start and broadcast.
		setToken(user.getAccessToken());
		((QCardApplication) getApplication()).setUser(user);
		setLogin(true);
		setTicket(null);
		// Clearing the table before saving leaves only this user stored.
		getDBApi().clearTable("user");
		getDBApi().saveUser(user);
		// Starts DataService with flag 2, then broadcasts a favorite change with flag 0, once the
		// new session is in place.
		startService(new Intent(this, DataService.class).putExtra("flag", 2));
		sendBroadcast(new Intent(ACTION_FAVORITE_CHANGE).putExtra("flag", 0));

	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	/**
	 * Null passes through unchanged, so callers still need their own null check.
	 */
	public String trim(String str) {
		if (str != null) {
			return str.trim();
		} else {
			return str;
		}
	}

	/**
	 * Whitespace-only strings count as empty: "  " trims to "" and returns true.
	 */
	public boolean isEmpty(String str) {
		if (str == null || "".equals(str.trim())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when src is null, even if dest is null too; otherwise the result of
	 * src.equals(dest).
	 */
	public boolean isEqual(String src, String dest) {
		if (src == null) {
			return false;
		} else if (src.equals(dest)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set by registerCityBroadcastReceiver and read by unRegisterCityBroadcastReceiver, so calls
	 * to the two must be paired.
	 */
	private BroadcastReceiver cityReceiver;

	/**
	 * 用于接收城市广播
	 */
	protected void registerCityBroadcastReceiver() {
		cityReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// cityId falls back to 105 when the extra is missing; the button text comes from
				// the application's stored city name, not from the intent.
				int cityId = intent.getIntExtra("cityId", 105);
				boolean service = intent.getBooleanExtra("service", false);
				Button position = (Button) findViewById(R.id.position);
				if (position != null) {
					position.setText(getCityName());
				}
				// The id is passed as a string, so 105 becomes "105".
				onCityChange(cityId + "", service);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_CITY_CHANGE);
		// Each call replaces cityReceiver, so only the latest registration can be unregistered
		// later.
		registerReceiver(cityReceiver, filter);
	}

	protected void onCityChange(String cityId, boolean service) {

	}

	/**
	 * Only refreshes the mine button's visibility from the current login state.
	 */
	public void onAccountChange() {
		toggleLoginBtn();
	}

	protected void unRegisterCityBroadcastReceiver() {
		unregisterReceiver(cityReceiver);
	}

	public void setPoint(int point) {
		((QCardApplication) getApplication()).setPoint(point);
	}

	public int getPoint() {
		return ((QCardApplication) getApplication()).getPoint();
	}

	/**
	 * Both views are optional; the null checks let this run on layouts that lack them.
	 */
	public void hiddenLoginBtn() {
		ImageButton loginKey = (ImageButton) findViewById(R.id.login_key);
		TextView points = (TextView) findViewById(R.id.points);
		if (loginKey != null) {
			loginKey.setVisibility(View.GONE);
		}
		if (points != null) {
			points.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows mine only when logged out and does nothing if the layout has no mine button.
	 */
	public void toggleLoginBtn() {
		ImageButton loginBtn = (ImageButton) findViewById(R.id.mine);
		if (loginBtn != null) {
			if (isLogin()) {
				loginBtn.setVisibility(View.GONE);
			} else {
				loginBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Chooses the text by flag and includes the count only when points is positive: SHARE with 5
	 * formats share_success_get_points with 5, while SHARE with 0 gives share_weibo_success. A
	 * flag with no case leaves str null for showToast.
	 */
	public void showAwardPointsToast(int flag, int points) {
		String str = null;
		switch (flag) {
		case REGISTER_PHONE:
			if (points <= 0) {
				str = getString(R.string.register_success);
			} else {
				str = getString(R.string.phone_register_success_get_points, points);
			}
			break;
		case REGISTER_EMAIL:
			if (points <= 0) {
				str = getString(R.string.register_success);
			} else {
				str = getString(R.string.email_register_success_get_points, points);
			}
			break;
		case BIND_EMAIL:
			if (points <= 0) {
				str = getString(R.string.bind_email_success);
			} else {
				str = getString(R.string.bind_email_get_points, points);
			}
			break;
		case BIND_MOBILE:
			if (points <= 0) {
				str = getString(R.string.bind_mobile_success);
			} else {
				str = getString(R.string.bind_mobile_get_points, points);
			}
			break;
		case EDIT_NICK:
			if (points <= 0) {
				str = getString(R.string.update_success);
			} else {
				str = getString(R.string.nick_update_success_get_points, points);
			}
			break;
		case EDIT_PASSWORD:
			if (points <= 0) {
				str = getString(R.string.update_success);
			} else {
				str = getString(R.string.password_update_success_get_points, points);
			}
			break;
		case FOLLOWADS:
			if (points <= 0) {
				str = getString(R.string.favorite_success);
			} else {
				str = getString(R.string.follow_ad_get_points, points);
			}
			break;
		case SHARE:
			if (points <= 0) {
				str = getString(R.string.share_weibo_success);
			} else {
				str = getString(R.string.share_success_get_points, points);
			}
			break;
		}
		showToast(str);
	}

}
