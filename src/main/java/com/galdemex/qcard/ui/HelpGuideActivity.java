/*
 * Shows three full-screen guide images in a swipeable QGallery, with a button on the last page.
 * When launched with the "first" extra set, both the back key and that button lead to go(). go()
 * opens MainActivity if a city is already known or can be restored from preferences, and otherwise
 * opens CityListActivity in first-run mode. Without the flag, leaving just closes the guide with a
 * slide animation.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.widget.QGallery;

import java.util.ArrayList;
import java.util.List;

public class HelpGuideActivity extends BaseActivity {

	private QGallery gallery;
	private List<Integer> list;
	/**
	 * Read from the launching intent and false when the extra is absent.
	 */
	private boolean first = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.help_guide);
		first = getIntent().getBooleanExtra("first", false);
		initData();
	}

	private void initData() {
		gallery = (QGallery) findViewById(R.id.gallery);
		list = new ArrayList<Integer>();
		list.add(R.drawable.guide1);
		list.add(R.drawable.guide2);
		list.add(R.drawable.guide3);
		gallery.setAdapter(new HelpAdapter());
		gallery.setUnselectedAlpha(1.1f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is reported as handled. Any other key returns false without calling
		// super.onKeyDown.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On a first run, back does not simply close the guide. go() starts the next screen
			// and finishes this one.
			if (first) {
				go();
			} else {
				finish();
				overridePendingTransition(R.anim.in_from_bottom,
						R.anim.out_to_top);
			}
			handled = true;
		}
		return handled;
	}

	class HelpAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Integer getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imgView = null;
			Button useBtn;
			if (convertView == null) {
				convertView = LayoutInflater.from(HelpGuideActivity.this)
						.inflate(R.layout.help_item, null);
				useBtn = (Button) convertView.findViewById(R.id.use_now);
				imgView = (ImageView) convertView.findViewById(R.id.img);
				// The button is stored as the view's tag so a recycled view can get it back
				// without another findViewById. The image is still looked up each time.
				convertView.setTag(useBtn);
			} else {
				useBtn = (Button) convertView.getTag();
				imgView = (ImageView) convertView.findViewById(R.id.img);
			}
			// Only the last guide page shows the "use now" button
			if (position == 2) {
				useBtn.setVisibility(View.VISIBLE);
				// A fresh listener is attached each time the last page is bound. Recycled views
				// used for other pages hide the button, so their old listener cannot be clicked.
				useBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without the first-run flag the button only closes the guide. With it,
						// go() then starts the next screen.
						finish();
						overridePendingTransition(R.anim.in_from_bottom,
								R.anim.out_to_top);
						if (first){
							go();
						}
					}
				});
			} else {
				useBtn.setVisibility(View.GONE);
			}
			imgView.setBackgroundResource(getItem(position));
			return convertView;
		}

	}

	private void go() {
		// A city id of "-1" counts as no city chosen, the same as null. For example, id "-1" with
		// a saved City in preferences copies that city's id and name into the session and opens
		// MainActivity.
		if (getCityId() != null && !getCityId().equals("-1")) {
			Intent intent = new Intent(HelpGuideActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			City city = getPreference().getCity();
			if (city != null) {
				setCityId(city.getId());
				setCityName(city.getName());
				Intent intent = new Intent(HelpGuideActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(HelpGuideActivity.this,
						CityListActivity.class).putExtra("first", true);
				startActivity(intent);
				finish();
			}
		}
	}

}
