/*
 * Stand-in for the ZXing barcode scanner screen, which cannot be had here: the camera is a device.
 * The scanned text comes in the intent extra EXTRA_SCAN_TEXT ("scan_text"). The scan ends as the
 * app's screens expect: a link under the app's web address opens AdDetailActivity with "url",
 * any other text opens AlertDialogActivity with "content"; then this screen finishes. Without the
 * extra nothing was scanned, and the screen waits for Back.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.ui.AdDetailActivity;
import com.galdemex.qcard.ui.AlertDialogActivity;

public class CaptureActivity extends Activity {
	public static final String EXTRA_SCAN_TEXT = "scan_text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(EXTRA_SCAN_TEXT);
		if (text != null) {
			handleDecode(text);
		}
	}

	private void handleDecode(String text) {
		String webUrl = QCardApplication.getInstance().getWebUrl();
		if (webUrl != null && text.startsWith(webUrl)) {
			startActivity(new Intent(this, AdDetailActivity.class).putExtra("url", text));
		} else {
			startActivity(new Intent(this, AlertDialogActivity.class).putExtra("content", text));
		}
		finish();
	}
}
