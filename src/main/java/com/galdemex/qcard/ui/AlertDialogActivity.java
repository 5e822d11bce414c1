/*
 * Shows scanned text that was not validated, in a dialog-style screen. The text is cut to 150
 * characters, HTML-escaped and placed into a format string before rendering. OK closes this screen
 * and reopens the scanner, and back simply closes it.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.widget.LoadingButton;

public class AlertDialogActivity extends BaseActivity {
	private Button okBtn;
	
	private TextView contentText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		customTitleBar();
		initView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Closes this screen before opening a new CaptureActivity, so the user can scan again.
			finish();
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	public void initView(){
		okBtn = (Button) findViewById(R.id.ok);
		contentText = (TextView) findViewById(R.id.content);
		String content = getIntent().getStringExtra("content");
		// A 200-character result keeps its first 150 characters, followed by "...".
		if(content.length() > 150) {
			content = content.substring(0,150) + "...";
		}
		// scanned text is untrusted, so escape it before embedding it in HTML
		content = String.format(getString(R.string.scan_result_no_validate), TextUtils.htmlEncode(content));
		contentText.setText(Html.fromHtml(content));
		okBtn.setOnClickListener(this);
	}
	
	public void customTitleBar() {
		// Reuses the ad-detail title layout, setting its title and hiding its favourite button.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_ad_detail);
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.scan_result);
		backBtn.setOnClickListener(this);
		LoadingButton likeBtn = (LoadingButton) findViewById(R.id.favorite);
		likeBtn.setVisibility(View.INVISIBLE);
	}
}
