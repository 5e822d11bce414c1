/*
 * Lists recommended apps loaded in the background. onRefresh hides any error and shows the loading
 * indicator, then hands this activity to doAsync as both the work (call) and the receiver of its
 * result (onCallback). onCallback fills the adapter, or shows the error view when the list is
 * empty. Tapping a row opens that app's URL with ACTION_VIEW.
 */
package com.galdemex.qcard.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.App;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended apps: icon, name and description; a tap opens the app's URL.
 */
public class AppRecommendActivity extends AsyncBaseActivity<Group<App>> implements AdapterView.OnItemClickListener {

	private ListView listView;
	private AppAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_recommend);
		customBackTitleBar(R.string.app_recommend);
		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list);
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The first load starts as soon as the list is wired up.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		hiddenError();
		startLoad();
		doAsync(this, this);
	}

	@Override
	public Group<App> call() throws Exception {
		// Runs away from the UI, so it must not touch views.
		return getHttpApi().getRecommendApp();
	}

	@Override
	public void onCallback(Group<App> group) {
		stopLoad();
		// setData turns a null list into an empty one, so a missing or empty reply ends in
		// showError.
		adapter.setData(group.getData());
		if (adapter.getCount() == 0) {
			showError(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		App app = (App) adapter.getItem(position);
		// Tapping a row with no URL does nothing.
		if (isEmpty(app.getUrl())) {
			return;
		}
		// If no installed app handles the URL, startActivity throws. The catch keeps the tap from
		// crashing the screen.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl())));
		} catch (ActivityNotFoundException e) {
			// No browser or market app to open it.
		}
	}

	private class AppAdapter extends BaseAdapter {
		private List<App> mData = new ArrayList<App>();

		public void setData(List<App> data) {
			// Keeps the caller's list itself, not a copy. Null becomes an empty list so that
			// getCount never fails.
			mData = data == null ? new ArrayList<App>() : data;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids do not stay stable across setData calls.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A reused view keeps its old texts until they are set below, and
			// ImageLoader's per-view binding stops an older icon from landing here.
			if (convertView == null) {
				convertView = LayoutInflater.from(AppRecommendActivity.this).inflate(R.layout.app_recommend_item, parent, false);
			}
			App app = mData.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView desc = (TextView) convertView.findViewById(R.id.desc);
			// A null or empty icon URL leaves the recycled ImageView showing whatever it had
			// before.
			ImageLoader.start(app.getIcon(), icon);
			name.setText(app.getName());
			desc.setText(app.getDesc());
			return convertView;
		}
	}
}
