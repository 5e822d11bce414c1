/*
 * Registers an account by email, nickname and password, then logs straight in with the same
 * credentials. register checks the inputs in a fixed order and shows the first failing rule as a
 * toast. call then makes the register request and, only on success, the login request, returning
 * whichever result came last. onCallback tells the two results apart by exact runtime class; after
 * a successful login it saves the user and opens RegisterBindPhoneActivity to bind a phone.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.EditTextEnterFilter;

/**
 * 邮箱注册
 */
public class RegisterEmailActivity extends AsyncBaseActivity<BasicType>
		implements EditTextEnterFilter.EnterFilterCallback,
		CompoundButton.OnCheckedChangeListener, TextWatcher {

	private Button nextBtn;

	private EditText emailText;

	private EditText nickText;

	private EditText passwordText;

	private String email;

	private String nickName;

	private String password;

	private CheckBox userAgreeBtn;

	private TextView userAgreeText;

	/**
	 * Mirrors the agreement checkbox; it starts true, and register refuses to proceed while it is
	 * false.
	 */
	private boolean agree = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_email);
		customBackTitleBar(R.string.register);
		initView();
	}

	private void initView() {
		// Optional prefill passed by the starting intent; a blank or missing value leaves the
		// field empty.
		String email = getIntent().getStringExtra("email");
		userAgreeText = (TextView) findViewById(R.id.user_agreement_hint);
		userAgreeText.setText(Html.fromHtml(getString(R.string.user_agreement_link)));
		userAgreeBtn = (CheckBox) findViewById(R.id.user_agreement);
		userAgreeText.setOnClickListener(this);
		userAgreeBtn.setOnCheckedChangeListener(this);
		emailText = (EditText) findViewById(R.id.email);
		emailText
				.setFilters(new InputFilter[] { new EditTextEnterFilter(this,
						this, emailText) });
		nickText = (EditText) findViewById(R.id.nick);
		passwordText = (EditText) findViewById(R.id.password);
		// Only the password gets a 16-char cap; the enter filter sits on the email field alone.
		passwordText
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		if (!isEmpty(email)) {
			emailText.setText(email);
		}
	} 

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.next:
			register();
			break;
		case R.id.user_agreement_hint:
			startActivity(new Intent(this, UserAgreementActivity.class));
			break;
		}
	}

	private void register() {
		email = trim(emailText.getText().toString());
		nickName = trim(nickText.getText().toString());
		password = trim(passwordText.getText().toString());
		// Checks run in this order: email present and well-formed, password present and accepted
		// by CommUtil.isPassword, then the two nickname rules, then agreement.
		if (isEmpty(email)) {
			showToast(R.string.email_is_empty);
		} else if (!CommUtil.isEmail(email)) {
			showToast(R.string.email_is_incorrect);
		} else if (isEmpty(password)) {
			showToast(R.string.password_is_empty);
		} else if (!CommUtil.isPassword(password)) {
			showToast(R.string.password_must_between_6_16);
		} else if (!isLessLength(nickName)) {
			showToast(R.string.nick_btween_2_4);
		} else if (!isMoreLength(nickName)) {
			showToast(R.string.nick_btween_10_20);
		} else if (!agree) {
			showToast(R.string.agree_user_agreement);
		} else {
			doAsync(R.string.register_server, this, this);
		}
	}

	/**
	 * Rejects nicknames that are too short, counting chars in U+4E00..U+9FBB as Chinese. A name
	 * with no Chinese chars and fewer than 4 chars fails (for example "abc"), as does a single
	 * Chinese char. Null or empty passes, so the nickname is optional. "ab" plus one Chinese char
	 * passes because it mixes both kinds.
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
		// From here iCnt holds the non-Chinese count, and iLen - iCnt holds the Chinese count.
		iCnt = iLen - iCnt;
		if ((iCnt < 4 && (iLen - iCnt) == 0)
				|| (iCnt == 0 && (iLen - iCnt) == 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Rejects nicknames that are too long or too short by weighted length. Strings over 20 chars
	 * fail at once, and the weighted length must be 3 to 20. Example: 10 Chinese chars weigh 20
	 * and pass, 11 weigh 22 and fail, and "abcd" weighs 4 and passes. Null or empty passes.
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
		// Callable body for doAsync: a failed register result is returned as is, and a successful
		// one is replaced by the login result.
		BasicType basic = getHttpApi()
				.registerEmail(email, password, nickName);
		if (basic.isState()) {
			// Award points go through the handler, so the toasts are shown on the thread that
			// created it rather than in this request code.
			if (basic.getAwardPoint() > 0) {
				Message msg = new Message();
				msg.arg1 = basic.getAwardPoint();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			basic = getHttpApi().login(email, password,
					CommUtil.getLoginSign(email, password));
		}
		return basic;
	}

	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				showAwardPointsToast(REGISTER_EMAIL, msg.arg1);
				showToast(getString(R.string.email_register_success_get_points,
						msg.arg1));
			}
		};
	};

	@Override
	public void onCallback(BasicType basic) {
		// Exact class comparison is needed because User is a BasicType, so instanceof would send
		// login results to the register branch.
		if (BasicType.class == basic.getClass()) {
			onRegisterCallback(basic);
		} else if (User.class == basic.getClass()) {
			onLoginCallback((User) basic);
		}
	}

	private void onRegisterCallback(BasicType basic) {
		if (basic.isState()) {
			MobclickAgent.onEvent(this, "邮箱注册");
			showToast(R.string.register_success);
		} else if (!isEmpty(basic.getError())) {
			showToast(basic.getError());
		} else {
			showToast(R.string.register_failure);
		}
	}

	private void onLoginCallback(User user) {
		if (user.isState()) {
			MobclickAgent.onEvent(this, "邮箱登录");
			// The typed password and email are set on the user before saveUser is called.
			user.setPassword(password);
			user.setUsername(email);
			saveUser(user);
			// DataService is started with flag 5 only when the user is not already signed in.
			if (!user.isAlreadySignIn()) {
				startService(new Intent(this, DataService.class).putExtra("flag",
						5));
			}
			// RESULT_OK lets RegisterPhoneActivity, which started this screen with request 1001,
			// finish as well.
			setResult(RESULT_OK);
			finish();
			startActivity(new Intent(this, RegisterBindPhoneActivity.class));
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
		case R.id.email:
			// Enter in the email field submits the whole form.
			register();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		agree = isChecked;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
