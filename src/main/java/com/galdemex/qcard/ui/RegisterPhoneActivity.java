/*
 * First screen of phone registration: it checks whether the number is already bound and, if not,
 * requests an SMS verification code. call returns either the BindStatus of a taken number or the
 * code-request result. onCallback shows the already-registered dialog for the first and opens
 * RegisterValidateActivity for a successful second. Both child screens are started with request
 * 1001, and an OK result from either closes this one with RESULT_OK too.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BindStatus;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.DialogUtil;

/**
 * 手机注册
 * <p>
 * 判断是否已注册，未注册则发送短信验证码
 */
public class RegisterPhoneActivity extends AsyncBaseActivity<BasicType> {

	private Button nextBtn;

	private EditText phoneText;

	private TextView emailText;

	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_phone);
		customBackTitleBar(R.string.register);
		initView();
	}

	private void initView() {
		// Optional prefilled number from the starting intent; this local shadows the phone field,
		// which is set only in validate.
		String phone = getIntent().getStringExtra("phone");
		phoneText = (EditText) findViewById(R.id.phone);
		emailText = (TextView) findViewById(R.id.email_reg);
		emailText.setText(Html.fromHtml(getString(R.string.email_register_link)));
		nextBtn = (Button) findViewById(R.id.next);
		if (!isEmpty(phone)) {
			phoneText.setText(phone);
		}
		nextBtn.setOnClickListener(this);
		emailText.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id maps to the same already-registered dialog, so showDialog(0) and
		// dismissDialog(0) both refer to it.
		return LoginDialog();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.cancel:
			dismissDialog(0);
			break;
		case R.id.next:
			validate();
			break;
		case R.id.email_reg:
			startActivityForResult(new Intent(this,
					RegisterEmailActivity.class), 1001);
			break;
		}
	}

	private void validate() {
		phone = trim(phoneText.getText().toString());
		if (isEmpty(phone)) {
			showToast(R.string.phone_is_empty);
		} else if (!CommUtil.isMobile(phone)) {
			showToast(R.string.phone_is_incorrect);
		} else {
			doAsync(R.string.request_server, this, this);
		}
	}

	@Override
	public BasicType call() throws Exception {
		// A status of 0 means the number is free, so the code is requested in the same step; any
		// other status is returned as the BindStatus itself.
		BindStatus bindStatus = getHttpApi().getBindMobileStatus(phone);
		if (bindStatus.getBindStatus() == 0) {
			return getHttpApi().getVerificationCode(phone);
		}
		return bindStatus;
	}

	@Override
	public void onCallback(BasicType basic) {
		// Checked first, by exact class, so a BindStatus result opens the dialog whatever its
		// state flag.
		if (basic.getClass() == BindStatus.class) {
			showDialog(0);
		} else if (basic.isState()) {
			startActivityForResult(new Intent(this,
					RegisterValidateActivity.class).putExtra("phone", phone),
					1001);
		} else if (!isEmpty(basic.getError())) {
			showToast(basic.getError());
		} else {
			showToast(R.string.get_validate_code_failure);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes success from email registration or code validation back up, so the whole chain of
		// screens closes.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	// 此电话已被注册
	private Dialog LoginDialog() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's login button returns result code 101 with the entered phone to the
				// caller and closes this screen.
				setResult(101, new Intent().putExtra("phone", phone));
				finish();
			}
		};
		return DialogUtil.createDialogWithOneButton(this,
				getString(R.string.has_register_prompt), R.string.login,
				listener, Gravity.CENTER);
	}
}
