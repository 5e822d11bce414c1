/*
 * Final step of phone registration: it takes the number and SMS code from the starting intent,
 * collects a nickname and password, registers, then logs in with the new account. The same call
 * method serves both requests, chosen by flag. register sets flag to FLAG_REGISTER before the
 * first request, and a successful register reply sets FLAG_LOGIN and starts the second. onCallback
 * routes by exact runtime class, and a successful login saves the user and returns RESULT_OK.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.EditTextEnterFilter;

/**
 * 设置昵称和密码
 */
public class RegisterNickActivity extends AsyncBaseActivity<BasicType>
		implements EditTextEnterFilter.EnterFilterCallback {

	private Button nextBtn;

	private EditText nickText;

	private EditText passwordText;

	private String phone;

	private String valiCode;

	private String nickName;

	private String password;

	private final int FLAG_REGISTER = 0;

	private final int FLAG_LOGIN = 1;

	/**
	 * Volatile because it is written before doAsync and read inside call, which may run on another
	 * thread; only the two FLAG values are ever assigned.
	 */
	private volatile int flag = FLAG_REGISTER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_nick);
		customBackTitleBar(R.string.register);
		initView();
	}

	private void initView() {
		// Both extras are needed by the register request; they are read once here and not edited
		// on this screen.
		phone = getIntent().getStringExtra("phone");
		valiCode = getIntent().getStringExtra("validatecode");
		nickText = (EditText) findViewById(R.id.nick);
		passwordText = (EditText) findViewById(R.id.password);
		// Caps the password at 16 chars and the nickname at 20, matching the 20-char limit in
		// isMoreLength.
		passwordText
				.setFilters(new InputFilter[] {
						new EditTextEnterFilter(this, this, passwordText),
						new InputFilter.LengthFilter(16) });
		nickText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(this, this, nickText),
				new InputFilter.LengthFilter(20) });
		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.next:
			register();
			break;
		}
	}

	private void register() {
		// Neither value is trimmed here, so surrounding spaces are part of what is checked and
		// sent.
		nickName = nickText.getText().toString();
		password = passwordText.getText().toString();
		if (isEmpty(password)) {
			showToast(R.string.password_is_empty);
		} else if (!CommUtil.isPassword(password)) {
			showToast(R.string.password_must_between_6_16);
		} else if (!isLessLength(nickName)) {
			showToast(R.string.nick_btween_2_4);
		} else if (!isMoreLength(nickName)) {
			showToast(R.string.nick_btween_10_20);
		} else {
			flag = FLAG_REGISTER;
			doAsync(R.string.register_server, this, this);
		}
	}

	/**
	 * Same rule as in RegisterEmailActivity: a name with no Chinese chars and fewer than 4 chars
	 * fails, as does a single Chinese char, and null or empty passes. Example: "abc" fails and
	 * "abcd" passes.
	 */
	public static boolean isLessLength(String nick) {
		if (nick == null || nick.equals("")) {
			return true;
		}
		int iCnt = 0;
		int iLen = nick.length();
		for (int i = 0; i < iLen; i++) {
			if (nick.charAt(i) >= (char) 0x4e00
					&& nick.charAt(i) <= (char) 0x9fbb)
				iCnt++;
		}
		iCnt = iLen - iCnt;
		if ((iCnt < 4 && (iLen - iCnt) == 0)
				|| (iCnt == 0 && (iLen - iCnt) == 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Weighted length check where chars in U+4E00..U+9FBB weigh 2; the total must be 3 to 20, and
	 * the raw length at most 20. Example: "ab" plus one Chinese char weighs 4 and passes, while 11
	 * Chinese chars weigh 22 and fail.
	 */
	public static boolean isMoreLength(String nick) {
		if (nick != null && !nick.equals("")) {
			if (nick.length() <= 20) {
				int iCnt = 0;
				int iLen = nick.length();
				for (int i = 0; i < iLen; i++) {
					if (nick.charAt(i) >= (char) 0x4e00
							&& nick.charAt(i) <= (char) 0x9fbb)
						iCnt++;
				}
				iCnt = iLen - iCnt;
				if ((iCnt < 4 && (iLen - iCnt) == 0)
						|| (iCnt == 0 && (iLen - iCnt) == 1)) {
					return false;
				}
				// Chinese characters count twice
				iCnt = (iLen - iCnt) + iLen;
				if (iCnt <= 20 && iCnt >= 3) {
					return true;
				} else
					return false;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public BasicType call() throws Exception {
		// Stays null only if flag held neither value, which the assignments in this class rule
		// out.
		BasicType basicType = null;
		if (flag == FLAG_REGISTER) {
			basicType = getHttpApi().registerPhone(phone, password, nickName,
					valiCode);
		} else if (flag == FLAG_LOGIN) {
			// CommUtil derives the login sign from the phone and password on each attempt.
			String sign = CommUtil.getLoginSign(phone, password);
			basicType = getHttpApi().login(phone, password, sign);
		}
		return basicType;
	}

	@Override
	public void onCallback(BasicType basic) {
		// Compares exact classes because a User is also a BasicType; the register reply is a plain
		// BasicType.
		if (BasicType.class == basic.getClass()) {
			onRegisterCallback(basic);
		} else if (User.class == basic.getClass()) {
			onLoginCallback((User) basic);
		}
	}

	private void onRegisterCallback(BasicType basic) {
		if (basic.isState()) {
			// Points are shown as soon as registration succeeds, before the follow-up login.
			showAwardPointsToast(REGISTER_PHONE, basic.getAwardPoint());
			MobclickAgent.onEvent(this, "手机注册");
			showToast(R.string.register_success);
			// flag must be switched before doAsync so that the shared call sends the login request
			// rather than registering again.
			flag = FLAG_LOGIN;
			doAsync(R.string.login_server, this, this);
		} else if (!isEmpty(basic.getError())) {
			showToast(basic.getError());
		} else {
			showToast(R.string.register_failure);
		}
	}

	private void onLoginCallback(User user) {
		if (user.isState()) {
			MobclickAgent.onEvent(this, "手机登录");
			showToast(R.string.login_success);
			user.setPassword(password);
			user.setUsername(phone);
			saveUser(user);
			// Starts DataService with flag 5 only for users not already signed in.
			if (!user.isAlreadySignIn()) {
				startService(new Intent(this, DataService.class).putExtra("flag",
						5));
			}
			setResult(RESULT_OK);
			finish();
		} else if (!isEmpty(user.getError())) {
			showToast(user.getError());
		} else {
			showToast(R.string.login_failure);
		}
	}

	@Override
	public void enterCallback(View view) {
		int id = view.getId();
		switch (id) {
		// Enter in the nickname field submits; Enter in the password field does nothing.
		case R.id.nick:
			register();
			break;
		}
	}
}
