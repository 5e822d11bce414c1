/*
 * Shows the app's About screen with a custom back title bar and the version name from the
 * manifest, and opens the site link in a browser when its row is tapped. The row's clicks come
 * back to onClick through the activity's own listener.
 */
package com.galdemex.qcard.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.util.ManifestUtil;

public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, so this call comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us);
		customBackTitleBar(R.string.about_us);
		initView();
	}

	private void initView() {
		View netView = findViewById(R.id.net_view);
		netView.setOnClickListener(this);

		TextView version = (TextView) findViewById(R.id.version);
		// Fills the placeholder in the version string resource with the version name read through
		// ManifestUtil.
		String ver = String.format(getString(R.string.version),
				ManifestUtil.getVersionName());
		version.setText(ver);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity sees every click first; only the net_view row is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.net_view:
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.site.example"));
			// Asks for the stock browser activity first; a phone without it opens the link in
			// any browser it has.
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// Clearing the component turns the intent back into an implicit ACTION_VIEW, which
				// the system resolves itself.
				it.setComponent(null);
				startActivity(it);
			}
			break;
		}
	}
}
