/*
 * Shows the user agreement layout under a back title bar labelled with the user agreement string;
 * it has no other behaviour.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.Window;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;

public class UserAgreementActivity extends BaseActivity {
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		customBackTitleBar(R.string.user_agreement);
	}
}
