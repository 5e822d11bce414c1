/*
 * Checks the entered credentials, sends the login request in the background and stores the
 * returned user. Pressing the login button, or Enter in the password field, calls login(), which
 * validates the input and then uses doAsync to run call(), whose result goes to onCallback.
 * Registration, third-party login and password recovery open with request code 1001. An OK result
 * from any of them finishes this screen with OK, while result code 101 fills the username field
 * with the returned phone number.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.EditTextEnterFilter;

public class LoginActivity extends AsyncBaseActivity<User> implements EditTextEnterFilter.EnterFilterCallback{

	private EditText usernameText;
	private EditText passwordText;
	private Button loginBtn;
	private Button registerBtn;
	private TextView weiboLogin;
	private TextView forgetPassword;

	private String username;
	private String password; 
	
	/**
	 * Read from the "direct_activity" extra, defaulting to 0 when it is absent.
	 */
	private int direct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		customBackTitleBar(R.string.login, R.drawable.more_btn_selector);
		initView();
	}
	private void initView() {
		direct = getIntent().getIntExtra("direct_activity", 0);
		
		usernameText = (EditText) findViewById(R.id.username);
		// The Enter filter routes Enter to enterCallback; the username is also capped at 100
		// characters, while the password has no length filter and is checked only by isPassword in
		// login().
		usernameText.setFilters(new InputFilter[]{new EditTextEnterFilter(this, this, usernameText), new InputFilter.LengthFilter(100)});
		passwordText = (EditText) findViewById(R.id.password);
		passwordText.setFilters(new InputFilter[]{new EditTextEnterFilter(this, this, passwordText)});
		loginBtn = (Button) findViewById(R.id.login);
		registerBtn = (Button) findViewById(R.id.register);
		weiboLogin = (TextView) findViewById(R.id.weibo_login);
		forgetPassword = (TextView) findViewById(R.id.forget_password);
		
		weiboLogin.setText(Html.fromHtml(getString(R.string.weibo_login_link)));
		forgetPassword.setText(Html.fromHtml(getString(R.string.forget_password_link)));
		
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		weiboLogin.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own views before this switch runs.
		super.onClick(v);
		switch(v.getId()){
		case R.id.register:
			register();
			break;
		case R.id.login:
			login();
			break;
		case R.id.weibo_login:
			startActivityForResult(new Intent(this, WeiboOAuthActivity.class), 1001);
			break;
		case R.id.forget_password:
			startActivityForResult(new Intent(this, FindPasswordActivity.class), 1001);
			break;
		// A tap on the custom title bar closes the screen without setting a result.
		case R.id.bar_title:
			finish();
			break;
		case R.id.operation:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		}
	}
	
	private void login() {
		// Kept in fields because call() reads them later on the background task.
		username = trim(usernameText.getText().toString());
		password = trim(passwordText.getText().toString());
		// Checks run in order, and the first failure shows one toast and stops; the username must
		// count as an email or a mobile number for CommUtil.
		if(isEmpty(username))
			showToast(R.string.username_is_empty);
		else if(isEmpty(password))
			showToast(R.string.password_is_empty);
		else if (!CommUtil.isEmail(username) && !CommUtil.isMobile(username))  // 过滤用户名!
			showToast(R.string.username_is_incorrect);
		else if(isEmpty(password))
			showToast(R.string.password_is_empty);
		else if(!CommUtil.isPassword(password))
			showToast(R.string.password_must_between_6_16);
		else {
			// A progress message is shown while call() runs.
			doAsync(R.string.logining, this, this);
		}
	}
	/**
	 * 注册
	 */
	private void register(){
		startActivityForResult(new Intent(this, RegisterPhoneActivity.class), 1001);
	}

	@Override
	public User call() throws Exception {
		// The signature is built from the same trimmed username and password that are sent.
		return getHttpApi().login(username, password, CommUtil.getLoginSign(username, password));
	}

	@Override
	public void onCallback(User item) {
		// isState() true marks a successful login.
		if (item.isState()) {
			showToast(R.string.login_success);
			// set username and password
			
			item.setPassword(password);
			item.setUsername(username);
			
			// Records an analytics event naming the login type.
			if(CommUtil.isEmail(username))
				MobclickAgent.onEvent(this, "邮箱登录");
			else if(CommUtil.isMobile(username))
				MobclickAgent.onEvent(this, "手机登录");
			
			// The saved user carries the entered username and password, set on it just above.
			saveUser(item);
			
			// 未签到时启动 DataService
			if(!item.isAlreadySignIn()){
				startService(new Intent(this, DataService.class).putExtra("flag", 5));
			}
			
			if(direct==0){
				setResult(Activity.RESULT_OK);
				finish();
			}else {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (item.getError() != null && !item.getError().equals("")) {
			showToast(item.getError());
		} else {
			showToast(R.string.username_password_not_correct);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result from a sub-screen counts as a finished login, so this screen closes with
		// OK too.
		if(requestCode==1001 && resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		} else if(requestCode==1001 && resultCode==101){
			// 注册手机号直接赋值进用户名
			usernameText.setText(data.getStringExtra("phone"));
		}
	}
	@Override
	public void enterCallback(View v) {
		// Enter in the username field moves to the password field, and Enter in the password field
		// submits, just like the login button.
		switch (v.getId()) {
		case R.id.username:
			passwordText.requestFocus();
			break;
		case R.id.password:
			login();
			break;
		}
	}
}
