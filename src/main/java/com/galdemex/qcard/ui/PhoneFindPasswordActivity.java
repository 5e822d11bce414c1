/*
 * Starts password recovery by phone. The number is trimmed and checked for emptiness and mobile
 * format, then sent to the server through doAsync. The reply's status picks the next step: 1 opens
 * the new-password screen, while 2 and 3 show a one-button dialog that leads to
 * RegisterPhoneActivity. Results from those screens set a result on the parent activity and close
 * it, so this screen runs inside a parent.
 */
package com.galdemex.qcard.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.ForgotPassword;
import com.galdemex.qcard.util.CommUtil;
import com.galdemex.qcard.util.DialogUtil;

public class PhoneFindPasswordActivity extends AsyncBaseActivity<ForgotPassword> {
	private Button nextBtn;
	private EditText phoneText;
	/**
	 * The trimmed number is shared by the background call, the status routing and the dialog's
	 * button.
	 */
	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_find_password);
		initView();
	}

	private void initView() {
		this.phoneText = (EditText) findViewById(R.id.phone);
		this.nextBtn = (Button) findViewById(R.id.next);

		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.next) {
			this.forgotPassword();
		}
	}

	private void forgotPassword() {
		account = trim(phoneText.getText().toString());
		if (isEmpty(account)) {
			showToast(R.string.phone_is_empty);
			return;
		}
		// Empty input and a malformed number each get their own message, and no request is sent
		// for either.
		if (!CommUtil.isMobile(account)) {
			showToast(R.string.phone_is_incorrect);
			return;
		}
		doAsync(R.string.request_server, this, this);
	}

	@Override
	public synchronized ForgotPassword call() throws Exception {
		return getHttpApi().forgotPassword(account);
	}

	@Override
	public void onCallback(ForgotPassword basicType) {
		// When the request fails, the server's error text is shown if present, otherwise a generic
		// failure message.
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
		if (status == 1) {
			Intent intent = new Intent(this, SettingNewPasswordActivity.class);
			intent.putExtra("account", account);
			startActivityForResult(intent, 1020);
		} else if (status == 2 || status == 3) {
			// The status number itself is the dialog id that onCreateDialog() maps to its text and
			// button.
			showDialog(status);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1020 && resultCode == RESULT_OK) {
			// A completed password reset closes the parent with RESULT_CANCELED, and a completed
			// registration (1001) closes it with RESULT_OK.
			this.getParent().setResult(RESULT_CANCELED);
			this.getParent().finish();
		}
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			this.getParent().setResult(RESULT_OK);
			this.getParent().finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The listener reads account when it is clicked rather than when it is created, so a
		// dialog that Android kept from an earlier showDialog() still sends the latest number.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(
						new Intent(PhoneFindPasswordActivity.this, RegisterPhoneActivity.class).putExtra(
								"phone", account), 1001);
			}
		};
		// Ids other than 2 and 3 return null, so no dialog is shown for them.
		if (id == 2) {
			dialog = DialogUtil.createDialogWithOneButton(this, this.getString(R.string.phone_not_register_qcard),
					R.string.register, onClickListener, Gravity.CENTER);
		} else if (id == 3) {
			dialog = DialogUtil.createDialogWithOneButton(this,
					this.getString(R.string.has_bind_phone_account_not_activate), R.string.activite, onClickListener,
					Gravity.CENTER);
		}
		return dialog;
	}
}
