/*
 * Binds a mobile number to the signed-in account: the user requests an SMS code, types it, and the
 * number plus code are sent as a JSON profile update. A one-second Timer runs from initView until
 * onDestroy, but its task only posts a tick while bind is true. The Handler turns each tick into a
 * 60-second countdown on the code button and re-enables the button at zero. The code request uses
 * its own callback, valiCodeCallback, while the bind request goes through the activity's own call
 * and onCallback.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.os.Handler;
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

/**
 * 邮箱注册用户，登录成功后进行手机绑定
 */
public class RegisterBindPhoneActivity extends AsyncBaseActivity<BasicType> implements
		EditTextEnterFilter.EnterFilterCallback {
	private Button cancelBtn;

	private Button finishBtn;

	private EditText phoneText;

	private Button valiCodeBtn;

	private EditText validateText;

	private String phone;

	private String valiCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_bind_phone);
		customBackTitleBar(R.string.register);
		initView();
	}

	/**
	 * True while the code-button countdown runs; a successful code request sets it and seconds
	 * reaching 0 clears it, so the timer posts nothing at other times.
	 */
	private boolean bind;
	private Timer timer = new Timer();
	/**
	 * Format string for the countdown label; each tick fills in the remaining seconds.
	 */
	private String timeMode;

	private void initView() {
		bind = false;
		timeMode = getString(R.string.get_validatecode);
		valiCodeBtn = (Button) findViewById(R.id.get_validate);
		phoneText = (EditText) findViewById(R.id.phone);
		validateText = (EditText) findViewById(R.id.validate);
		// Caps the phone at 11 chars and the code at 8; the enter filter reports the Enter key to
		// enterCallback.
		phoneText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(this, this, phoneText),
				new InputFilter.LengthFilter(11) });
		validateText.setFilters(new InputFilter[] {
				new EditTextEnterFilter(this, this, validateText),
				new InputFilter.LengthFilter(8) });
		cancelBtn = (Button) findViewById(R.id.cancel);
		finishBtn = (Button) findViewById(R.id.finish);
		finishBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		valiCodeBtn.setOnClickListener(this);
		// Starts ticking at once, every 1000 ms, for the activity's lifetime; the countdown itself
		// is gated by bind, and onDestroy cancels the timer.
		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message; the Handler does the UI work
			// on the thread that created it.
			if (bind)
				handler.sendEmptyMessage(0);
		};
	};

	/**
	 * Countdown value, reset to 60 by valiCodeCallback. Example: the first tick after success
	 * shows 59, and the sixtieth reaches 0 and swaps in the resend text.
	 */
	private int seconds = 60;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Decrements before display, so the label never shows 60.
				seconds--;
				if (seconds >= 0) {
					valiCodeBtn.setText(String.format(timeMode, seconds));
					if (seconds == 0) {
						valiCodeBtn.setText(R.string.get_validatecode2);
						valiCodeBtn.setClickable(true);
						bind = false;
					}
				} else
					valiCodeBtn.setText(R.string.get_validatecode2);
			}
		};
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.get_validate:
			getValiCode();
			break;
		case R.id.finish:
			bind();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	private void getValiCode() {
		phone = trim(phoneText.getText().toString());
		if (isEmpty(phone)) {
			showToast(R.string.phone_is_empty);
		} else if (!CommUtil.isMobile(phone)) {
			showToast(R.string.phone_is_incorrect);
		} else {
			// Uses a separate Callable and Callback pair so this result reaches valiCodeCallback
			// instead of the activity's onCallback, which handles only the bind request.
			AsyncUtil.doAsync(this, R.string.request_server,
					new Callable<BasicType>() {
						@Override
						public BasicType call() throws Exception {
							return getHttpApi().getVerificationCode(phone);
						}
					}, new Callback<BasicType>() {

						@Override
						public void onCallback(BasicType t) {
							valiCodeCallback(t);
						}
					});
		}
	}

	private void valiCodeCallback(BasicType basicType) {
		// Success disables the button and arms the countdown; on failure a server error message is
		// shown in preference to the generic failure text.
		if (basicType.isState()) {
			valiCodeBtn.setClickable(false);
			seconds = 60;
			bind = true;
		} else if (!isEmpty(basicType.getError())) {
			showToast(basicType.getError());
		} else {
			showToast(R.string.get_validate_code_failure);
		}
	}

	private void bind() {
		// The code is read as typed; only the phone is trimmed.
		valiCode = validateText.getText().toString();
		phone = trim(phoneText.getText().toString());
		if (isEmpty(phone)) {
			showToast(R.string.phone_is_empty);
		} else if (isEmpty(valiCode)) {
			showToast(R.string.validate_is_empty);
		} else {
			// The activity is both the Callable and the Callback here, so call builds its request
			// from the phone and valiCode fields just set.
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
		if (basicType.isState()) {
			// Keeps the cached current user in step with the new number before returning RESULT_OK
			// to the caller.
			getCurrentUser().setMobile(phone);
			showAwardPointsToast(BIND_MOBILE, basicType.getAwardPoint());
			setResult(RESULT_OK);
			finish();
		} else if (!isEmpty(basicType.getError())) {
			showToast(basicType.getError());
		} else {
			showToast(R.string.bind_mobile_failure);
		}
	}

	@Override
	public void enterCallback(View view) {
		switch (view.getId()) {
		// Enter in the code field submits the bind; Enter in the phone field is ignored.
		case R.id.validate:
			bind();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread; without this the task would keep firing after the activity is
		// gone.
		timer.cancel();
	}
}
