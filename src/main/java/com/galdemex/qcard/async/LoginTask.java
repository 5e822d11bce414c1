/*
 * Logs a user in by password with a computed sign, by Weibo OAuth credentials, or by a stored
 * token, the mode being chosen by the constructor and kept in mType. run() hands the mode's
 * Callable and the shared callback to AsyncUtil.doAsync, which calls the server in the background.
 * When the server accepts, the callback writes the credentials used into the User, logs an
 * analytics event and calls saveUser, which stores the user in the application object and database
 * and starts the data service. A rejection shows a toast. Subclasses override onLoginCallback, and
 * can override saveUser, to react.
 */
package com.galdemex.qcard.async;

import android.app.Activity;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.ui.DataService;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.NotificationUtil;
import com.galdemex.qcard.util.StringUtil;

public class LoginTask {

	private static final int TYPE_PSD = 0;
	private static final int TYPE_WEIBO = 1;
	private static final int TYPE_TOKEN = 2;

	private Activity activity;

	private int mType;
	private String token;
	private String tokenSecret;
	private String nick;
	private String uid;
	private String username;
	private String password;
	private boolean mIsShowProgress = true;
	private Callable<User> mCallable = new Callable<User>() {

		@Override
		public User call() throws Exception {
			User result = null;
			// Every constructor sets mType to one of the three constants, so one case always runs.
			switch (mType) {
			case TYPE_PSD:
				// The sign is computed from the same username and password and sent along with
				// them.
				String sign = CommUtil.getLoginSign(username, password);
				result = QCardHttpApi.getInstance().login(username, password, sign);
				break;
			case TYPE_WEIBO:
				result = QCardHttpApi.getInstance().sinaLogin(nick, token, tokenSecret, uid);
				break;

			case TYPE_TOKEN:
				result = QCardHttpApi.getInstance().loginByToken(token);
				break;
			}

			return result;
		}
	};

	private Callback<User> mCallback = new Callback<User>() {
		@Override
		public void onCallback(User result) {
			// AsyncUtil only calls back with a non-null result, but the server's state still
			// decides success here.
			if (result.isState()) {
				switch (mType) {
				case TYPE_PSD:
					// The credentials are written into the saved user so the relogin constructor
					// can rebuild the same mode later.
					result.setWeibo(false);
					result.setUsername(username);
					result.setPassword(password);
					if (CommUtil.isEmail(username)) {
						MobclickAgent.onEvent(activity, "邮箱登录");
					} else if (CommUtil.isMobile(username)) {
						MobclickAgent.onEvent(activity, "手机登录");
					}
					break;
				case TYPE_WEIBO:
					result.setOauthToken(token);
					result.setOauthTokenSecret(tokenSecret);
					result.setId(uid);
					result.setNickName(nick);
					result.setWeibo(true);
					MobclickAgent.onEvent(activity, "微博登录");
					break;

				case TYPE_TOKEN:
					result.setWeibo(false);
					// A token user keeps the token in the password field with a null username; the
					// relogin constructor reads an empty username as token mode.
					result.setUsername(null);
					result.setPassword(token);
					MobclickAgent.onEvent(activity, "Token登录");
					break;
				}
				saveUser(result);
			
			} else {
				NotificationUtil.showToast(activity, result.getError(), R.string.username_password_not_correct);
			}

			// Only a user who is now logged in can sign in.
			if (result.isState() && !result.isAlreadySignIn()) {
				activity.startService(new Intent(activity, DataService.class).putExtra("flag", 5));
			}
			
			// Called for both success and failure, after saveUser on success.
			onLoginCallback(result.isState());
		}

		

	};

	// =====================password
	public LoginTask(Activity activity, String username, String password) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		mType = TYPE_PSD;
		mIsShowProgress = true;
	}

	// ======================weibo
	public LoginTask(Activity activity, String nick, String token, String tokenSecret, String uid) {
		this.activity = activity;
		this.nick = nick;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.uid = uid;
		mType = TYPE_WEIBO;
		mIsShowProgress = true;
	}

	// ======================= token
	public LoginTask(Activity activity, String token) {
		this.activity = activity;
		this.token = token;
		mType = TYPE_TOKEN;
		mIsShowProgress = true;
	}

	// ====================== relogin
	public LoginTask(Activity activity, User user, boolean isShowProgress) {
		this.activity = activity;
		// Rebuilds the mode from a saved User: Weibo users reuse their OAuth fields, and otherwise
		// an empty username means the password field holds a token.
		if (user.isWeibo()) {
			token = user.getOauthToken();
			tokenSecret = user.getOauthTokenSecret();
			uid = user.getId();
			nick = user.getNickName();
			mType = TYPE_WEIBO;
		} else {
			String username = user.getUsername();
			String password = user.getPassword();
			if (StringUtil.isEmpty(username)) {
				token = password;
				mType = TYPE_TOKEN;
			} else {
				this.username = username;
				this.password = password;
				mType = TYPE_PSD;
			}
		}
		mIsShowProgress = isShowProgress;
	}

	/**
	 * The two branches differ only in whether the loading dialog is shown.
	 */
	public void run() {

		if (mIsShowProgress) {
			AsyncUtil.doAsync(activity, R.string.login_server, mCallable, mCallback, true);
		} else {
			AsyncUtil.doAsync(activity, R.string.login_server, mCallable, mCallback, false);
		}
	}

	/**
	 * Empty by default; receives whether the server accepted the login.
	 */
	public void onLoginCallback(boolean isSuccess) {

	}

	/**
	 * Stores the access token, user and login flag in the application and clears the ticket. The
	 * user table is cleared before saving, so the database holds only this user. It then starts
	 * DataService with flag 2 and broadcasts a favorites change with flag 0.
	 */
	public void saveUser(User result) {

		 QCardApplication.getInstance().setToken(result.getAccessToken());
		 QCardApplication.getInstance().setUser(result);
		 QCardApplication.getInstance().setLogin(true);
		 QCardApplication.getInstance().setTicket(null);
		 QCardDBApi.getInstance(activity).clearTable("user");
		 QCardDBApi.getInstance(activity).saveUser(result);
		 
		 activity.startService(new Intent(activity, DataService.class).putExtra("flag", 2));
		 activity.sendBroadcast(new Intent(BaseActivity.ACTION_FAVORITE_CHANGE).putExtra("flag", 0));
	}

}
