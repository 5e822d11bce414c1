/*
 * Resets the password for the account in the "account" extra: the user enters a verification code
 * and a new password, and updatePassword sends all three. A Timer posting every second to a
 * main-thread handler counts down on the resend button, sharing seconds and bind with the resend
 * callback. Resending calls forgotPassword(account) and reads a status from the reply; only status
 * 1 restarts the countdown. The activity is its own Callable and Callback for the final update and
 * finishes with RESULT_OK on success.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.ForgotPassword;
import com.galdemex.qcard.util.CommUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SettingNewPasswordActivity extends AsyncBaseActivity<BasicType> {

	private EditText validateCodeText;
	
	private EditText passwordText;
	
	private Button nextBtn;
	
	private Button valiCodeBtn;

	private Timer timer = new Timer();

	private int seconds = 60;

	private boolean bind;

	private String validateCode;

	private String password;
	
	private String account;

	TimerTask task = new TimerTask() {
		public void run() {
			if (bind) {
				handler.sendEmptyMessage(0);
			}
		}
	};

	private String timeMode;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Counts 60 down to 0. At 0 the button becomes clickable with the retry label, and
				// bind goes false, which stops the Timer from posting.
				seconds--;
				if (seconds >= 0) {
					valiCodeBtn.setText(String.format(timeMode, seconds));
					if (seconds == 0) {
						valiCodeBtn.setText(R.string.get_validatecode_again2);
						valiCodeBtn.setClickable(true);
						bind = false;
					}

				} else {
					valiCodeBtn.setText(R.string.get_validatecode_again2);
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_new_password);
		customBackTitleBar(R.string.find_password);
		initView();
	}

	private void initView() {
		timeMode = getString(R.string.get_validatecode_again);
		account = getIntent().getStringExtra("account");
		validateCodeText = (EditText) findViewById(R.id.validate_code);
		passwordText = (EditText) findViewById(R.id.new_password);
		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		valiCodeBtn = (Button) findViewById(R.id.get_validate);
		valiCodeBtn.setOnClickListener(this);
		// Resending stays blocked until the countdown, started on open, reaches zero.
		valiCodeBtn.setClickable(false);

		seconds = 60;
		bind = true;

		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.next) {
			forgotPassword();
		}
		if (v.getId() == R.id.get_validate) {
			getValiCode();
		}
	}

	private void getValiCode() {
		// A separate Callable and Callback pair lets this request return ForgotPassword, while the
		// activity's own pair handles BasicType.
		AsyncUtil.doAsync(this, R.string.request_server,
				new Callable<ForgotPassword>() {
					@Override
					public ForgotPassword call() throws Exception {
						return getHttpApi().forgotPassword(account);
					}
				}, new com.galdemex.qcard.async.Callback<ForgotPassword>() {
					@Override
					public void onCallback(ForgotPassword basicType) {
						valiCodeCallback(basicType);
					}
				});
	}

	private void valiCodeCallback(ForgotPassword basicType) {
		if (basicType.isState()) {
			int status = basicType.getStatus();
			showStatus(status);
		} else {
			if (isEmpty(basicType.getError())) {
				showToast(R.string.get_validate_code_failure);
			} else {
				showToast(basicType.getError());
			}
		}
	}

	private void showStatus(int status) {
		// Statuses 2 and 3 each show their own message, 1 restarts the countdown, and any other
		// status does nothing.
		if (status == 2) {
			showToast(R.string.phone_not_register_qcard);
		} else if (status == 3) {
			showToast(R.string.has_bind_phone_account_not_activate);
		} else if (status == 1) {// 成功
			valiCodeBtn.setClickable(false);
			seconds = 60;
			bind = true;
		}
	}

	private void forgotPassword() {
		// Both values are trimmed before the checks and stored in fields for call() to send.
		validateCode = trim(validateCodeText.getText().toString());
		password = trim(passwordText.getText().toString());
		
		if (isEmpty(validateCode)) {
			showToast(R.string.validate_is_empty);
		} else if (isEmpty(password)) {
			showToast(R.string.password_is_empty);
		} else if (!CommUtil.isPassword(password)) {
			showToast(R.string.password_must_between_6_16);
		} else {
			doAsync(R.string.request_server, this, this);
		}
	}

	@Override
	public synchronized BasicType call() throws Exception {
		return getHttpApi().updatePassword(account, password, validateCode);
	}

	@Override
	public void onCallback(BasicType basicType) {
		// On success the result goes to the caller and this screen closes. On failure the server's
		// error is shown when present, else a generic message.
		if (basicType.isState()) {
			showToast(R.string.set_new_password_success);
			setResult(RESULT_OK);
			finish();
		} else {
			if (isEmpty(basicType.getError())) {
				showToast(R.string.set_new_password_error);
			} else {
				showToast(basicType.getError());
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticking Timer thread once the activity is gone.
		timer.cancel();
	}
}
