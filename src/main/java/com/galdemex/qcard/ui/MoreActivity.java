/*
 * Builds a fixed menu of items and, when a row is tapped, opens the matching screen or the
 * feedback service. initView fills a SettingAdapter with Item objects, and onItemClick switches on
 * each item's id, the first constructor argument, rather than on its position.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.SettingAdapter;
import com.galdemex.qcard.domain.Item;

public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private SettingAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before content is set, so it comes ahead of
		// setContentView and customBackTitleBar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);
		customBackTitleBar(R.string.more);

		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list);

		adapter = new SettingAdapter(this);
		// This first entry has id -1, which matches no case in onItemClick, so tapping it does
		// nothing.
		adapter.addItem(new Item(-1, 0, "", 0));
		adapter.addItem(new Item(5, R.drawable.recommend_selector,
				getString(R.string.app_recommend), 4));
		adapter.addItem(new Item(6, R.drawable.about_selector,
				getString(R.string.about_us), 5));
		adapter.addItem(new Item(7, R.drawable.feedback_selector,
				getString(R.string.feedback), 5));
		adapter.addItem(new Item(8, R.drawable.help_selector,
				getString(R.string.help_guide), 5));
		adapter.addItem(new Item(9, R.drawable.city_selector,
				getString(R.string.city_select), 8));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Item item = (Item) adapter.getItem(position);
		// Dispatch goes by item id, not list position: 8 opens help and 9 the city list, although
		// the item with id 8 is added first.
		switch (item.getId()) {
		case 5:
			startActivity(new Intent(this, AppRecommendActivity.class));
			break;
		case 6:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case 7:
			// Feedback goes through the Umeng feedback SDK, with new replies announced in an alert
			// dialog.
			UMFeedbackService.enableNewReplyNotification(MoreActivity.this, NotificationType.AlertDialog);
			UMFeedbackService.openUmengFeedbackSDK(MoreActivity.this);
			break;
		case 9:
			startActivity(new Intent(this, CityListActivity.class));
			break;
		case 8:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case 10:{
			Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_CALL);
		    intent.setData(Uri.parse("tel:400-555-0199"));
		    startActivity(intent);
		    break;
		}
		default:
			break;
		}
	}
}
