/*
 * Shows the privacy layout and waits for OK. Pressing it records acceptance in the preferences and
 * closes the screen.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.View;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;

/**
 * The privacy notice shown over MainActivity (as a dialog) until the user accepts it.
 */
public class PrivacyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// accepted: MainActivity no longer opens this notice
			getPreference().setPrivacy(false);
			finish();
		} else {
			// Clicks on any other view are passed to BaseActivity's own handling.
			super.onClick(v);
		}
	}
}
