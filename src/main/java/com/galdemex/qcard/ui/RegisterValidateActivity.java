/*
 * Checks a verification code for the phone number passed in the "phone" extra, then hands both
 * values to RegisterNickActivity. A Timer ticks every second onto a main-thread handler, which
 * counts down on the code button and re-enables it at zero. The bind flag gates the ticks and
 * seconds holds the count, and the resend callback restarts both. The activity is its own Callable
 * and Callback: next() stores the code, call() sends it, onCallback() moves on, and
 * onActivityResult() finishes with RESULT_OK when the next screen does.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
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

import java.util.Timer;
import java.util.TimerTask;

public class RegisterValidateActivity extends AsyncBaseActivity<BasicType> {

	private EditText validateText;

	private Button nextBtn;

	private Button valiCodeBtn;

	private Timer timer = new Timer();

	private int seconds = 60;

	private boolean bind;

	private String valiCode;

	private String phone;

	/**
	 * Runs on the Timer's thread, so it only posts message 0; the button is touched in handler, on
	 * the thread that created it.
	 */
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
				// Starting at 60, the first tick shows 59 and the sixtieth reaches 0. That tick
				// swaps in the retry label, makes the button clickable and clears bind to stop
				// further ticks.
				seconds--;
				if (seconds >= 0) {
					valiCodeBtn.setText(String.format(timeMode, seconds));
					if (seconds == 0) {
						valiCodeBtn.setText(R.string.get_validatecode_again2);
						valiCodeBtn.setClickable(true);
						bind = false;
					}

				} else {
					// A tick already queued when bind turned false can push seconds below zero;
					// the retry label is kept.
					valiCodeBtn.setText(R.string.get_validatecode_again2);
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_validate);
		customBackTitleBar(R.string.register);
		initView();
	}

	private void initView() {
		timeMode = getString(R.string.get_validatecode_again);
		phone = getIntent().getStringExtra("phone");
		validateText = (EditText) findViewById(R.id.validate);
		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		valiCodeBtn = (Button) findViewById(R.id.get_validate);
		valiCodeBtn.setOnClickListener(this);
		// The countdown starts as soon as the screen opens, so resending is blocked for the first
		// 60 ticks.
		valiCodeBtn.setClickable(false);

		seconds = 60;
		bind = true;

		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.next:
			next();
			break;
		case R.id.get_validate:
			getValiCode();
			break;
		default:
			break;
		}
	}

	private void getValiCode() {
		AsyncUtil.doAsync(this, R.string.request_server,
				new Callable<BasicType>() {
					@Override
					public BasicType call() throws Exception {
						return getHttpApi().getVerificationCode(phone);
					}
				}, new com.galdemex.qcard.async.Callback<BasicType>() {
					@Override
					public void onCallback(BasicType basicType) {
						valiCodeCallback(basicType);
					}
				});
	}

	private void valiCodeCallback(BasicType basicType) {
		if (basicType.isState()) {
			// The Timer keeps running until onDestroy, so resetting seconds and setting bind
			// restarts the countdown.
			valiCodeBtn.setClickable(false);
			seconds = 60;
			bind = true;
		} else {
			if (isEmpty(basicType.getError())) {
				showToast(R.string.get_validate_code_failure);
			} else {
				showToast(basicType.getError());
			}
		}
	}

	private void next() {
		// Kept in a field because call() reads it when doAsync runs the check.
		valiCode = validateText.getText().toString();
		if (isEmpty(valiCode)) {
			showToast(R.string.validate_is_empty);
		} else {
			doAsync(R.string.validate_server, this, this);
		}
	}

	@Override
	public BasicType call() throws Exception {
		return getHttpApi().validateCode(phone, valiCode);
	}

	@Override
	public void onCallback(BasicType basic) {
		if (basic.isState()) {
			// Request code 1001 is what onActivityResult matches to pass success back up.
			startActivityForResult(new Intent(this, RegisterNickActivity.class)
					.putExtra("phone", phone).putExtra("validatecode",
							valiCode), 1001);
		} else {
			if (isEmpty(basic.getError())) {
				showToast(R.string.validate_code_error);
			} else {
				showToast(basic.getError());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the Timer thread from posting ticks once the activity is gone.
		timer.cancel();
	}

}
