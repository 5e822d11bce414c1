/*
 * Binds a phone number with an SMS code. get_validate asks the server to send a code to the
 * entered number; finish sends the number and code through updateBasicUserInfo. A one-second timer
 * runs from initView to onDestroy, and once bind is set its ticks drive handler's countdown on the
 * code button. Success stores the mobile number on the cached user, shows the awarded points and
 * finishes with RESULT_OK; failures show the server's error or a default message.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.EditTextEnterFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BindMobileActivity extends AsyncBaseActivity<BasicType>
		implements EditTextEnterFilter.EnterFilterCallback {

	private Button valiCodeBtn;
	private Button finishBtn;
	private EditText phoneText;
	private EditText validateText;

	private String phone;
	private String valiCode;

	private Timer timer = new Timer();
	/**
	 * Countdown before a new code can be requested; it is reset to 60 after each successful
	 * request.
	 */
	private int seconds = 60;
	/**
	 * Stays false until the first code request succeeds; until then the timer ticks post nothing.
	 */
	private boolean bind;
	/**
	 * Format string; handler fills its placeholder with the remaining seconds.
	 */
	private String timeMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		customBackTitleBar(R.string.bind_mobile);
		initView();
	}

	private void initView() {
		bind = false;
		timeMode = getString(R.string.get_validatecode);
		valiCodeBtn = (Button) findViewById(R.id.get_validate);
		phoneText = (EditText) findViewById(R.id.phone);
		validateText = (EditText) findViewById(R.id.validate);
		// Caps the code at 8 characters, and the enter filter reports back through this activity's
		// enterCallback.
		validateText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(BindMobileActivity.this, this,
						validateText), new InputFilter.LengthFilter(8) });
		finishBtn = (Button) findViewById(R.id.finish);
		finishBtn.setOnClickListener(this);
		valiCodeBtn.setOnClickListener(this);
		// Starts ticking at once, even before any code is requested.
		timer.scheduleAtFixedRate(task, 0, 1 * 1000);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.get_validate:
			getValiCode();
			break;
		case R.id.finish:
			bind();
			break;
		}
	}

	private void getValiCode() {
		phone = phoneText.getText().toString();
		if (isEmpty(phone)) {
			showToast(R.string.phone_is_empty);
		} else if (!CommUtil.isMobile(phone)) {
			showToast(R.string.phone_is_incorrect);
		} else {
			AsyncUtil.doAsync(this, R.string.request_server,
					new Callable<BasicType>() {
						@Override
						public BasicType call() throws Exception {
							return getHttpApi().getVerificationCode(phone);
						}
					}, new Callback<BasicType>() {
						@Override
						public void onCallback(BasicType basicType) {
							valiCodeCallback(basicType);
						}
					});
		}
	}

	private void valiCodeCallback(BasicType basicType) {
		if (basicType.isState()) {// 获取验证码成功
			// The button stays unclickable until handler's countdown reaches 0.
			valiCodeBtn.setClickable(false);
			seconds = 60;
			bind = true;
		} else {
			if(isEmpty(basicType.getError())) {
				showToast(R.string.get_validate_code_failure);
			}else {
				showToast(basicType.getError());
			}
		}
	}

	private void bind() {
		valiCode = validateText.getText().toString();
		// The phone number is read again here, so the value sent is what the field holds now.
		phone = trim(phoneText.getText().toString());
		if(isEmpty(phone)) {
			showToast(R.string.phone_is_empty);
		}else if(isEmpty(valiCode)) {
			showToast(R.string.validate_is_empty);
		}else {
			doAsync(R.string.request_server, this, this);
		}
	}

	@Override
	public BasicType call() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", phone);
		map.put("code", valiCode);
		String json = CommUtil.map2Json(map);
		return getHttpApi().updateBasicUserInfo(json);
	}

	@Override
	public void onCallback(BasicType basicType) {
		if(basicType.isState()) {//绑定成功
			getCurrentUser().setMobile(phone);
			showAwardPointsToast(BIND_MOBILE, basicType.getAwardPoint());
			setResult(Activity.RESULT_OK);
			finish();
		}else {
			if(isEmpty(basicType.getError())) {
				showToast(R.string.bind_mobile_failure);
			}else {
				showToast(basicType.getError());
			}
		}
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer's thread, so it only posts to handler, which updates the button on
			// the UI thread.
			if (bind) {
				handler.sendEmptyMessage(0);
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// After a successful request, the first tick shows 59 and so on down to 0, where
				// the label changes and the button is clickable again. Ticks keep coming after
				// that, so seconds goes negative and the label stays on get_validatecode2.
				seconds = seconds - 1;
				if (seconds >= 0) {
					valiCodeBtn.setText(String.format(timeMode, seconds));
					if (seconds == 0) {
						valiCodeBtn.setText(R.string.get_validatecode2);
						valiCodeBtn.setClickable(true);
					}
				} else {
					valiCodeBtn.setText(R.string.get_validatecode2);
				}
			}
		}
	};

	@Override
	public void enterCallback(View edittext) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks when the screen closes.
		timer.cancel();
	}

}
