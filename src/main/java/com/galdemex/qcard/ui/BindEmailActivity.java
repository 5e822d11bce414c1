/*
 * Binds an email address to the account: the ok button checks that the field is non-empty and
 * shaped like an email, then doAsync runs call() and passes its result to onCallback. On success
 * it shows the awarded points, updates the cached and stored username when needed, and finishes
 * with RESULT_OK. On failure it shows the server's error text or a default message.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.util.CommUtil;

import java.util.HashMap;
import java.util.Map;

public class BindEmailActivity extends AsyncBaseActivity<BasicType>{

	private EditText emailText;
	private Button okBtn;

	/**
	 * Set by updateEmail and read by call() and onCallback, so it holds the address that was
	 * submitted.
	 */
	private String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_email);
		customBackTitleBar(R.string.bind_email);
		initView();
	}
	
	public void initView() {
		emailText = (EditText)findViewById(R.id.email);
		okBtn = (Button)findViewById(R.id.ok);
		okBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	    super.onClick(v);
		switch (v.getId()) {
		case R.id.ok:
			updateEmail();
			break;
		}
	}
	
	private void updateEmail() {
		email = emailText.getText().toString();
		if(isEmpty(email)) {
			showToast(R.string.email_is_empty);
		}else if(!CommUtil.isEmail(email)) {//是否为邮箱
			showToast(R.string.email_is_incorrect);
		}else {
			doAsync(R.string.request_server, this, this);
		}
	}
	
	@Override
	public BasicType call() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		String json = CommUtil.map2Json(map);
		return getHttpApi().updateBasicUserInfo(json);
	}

	@Override
	public void onCallback(BasicType basic) {
		if (basic.isState()) {// 获取数据成功
			showAwardPointsToast(BIND_EMAIL, basic.getAwardPoint());
			// A username that is empty or already an email is replaced by the new address in
			// memory and in the database; any other username is kept.
			if(isEmpty(getCurrentUser().getUsername()) ||  CommUtil.isEmail(getCurrentUser().getUsername())){
				getCurrentUser().setUsername(email);
				getDBApi().editUserEmail(email);
			}
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			if(isEmpty(basic.getError())) {
				showToast(R.string.update_failure);
			}else {
				showToast(basic.getError());
			}
		}
	}
}
