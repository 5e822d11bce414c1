/*
 * Shows the user's point history as a paged list, with pull-to-refresh and load-more, plus a
 * button that opens the screen for earning more points. Each fetch passes this activity to doAsync
 * as both the work and the callback: call() downloads the page named by the page field, and
 * onCallback() renders the result. The refresh flag and page are shared between these calls.
 * onRefresh() resets them so the list is replaced, and onLoadMore() advances them so the next page
 * is appended. The adapter reads the activity's inflater, so initView() creates the inflater
 * before attaching the adapter.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.MyPoint;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.QCardListView;

import java.util.ArrayList;
import java.util.List;

public class MyPointsActivity extends AsyncBaseActivity<Group<MyPoint>>
		implements QCardListView.OnQCardListViewListener {
	private QCardListView listView;
	private RuleAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * True means the next result replaces the list and false means it is appended; it starts true
	 * so the first fetch from initView() fills an empty list.
	 */
	private volatile boolean refresh = true;
	/**
	 * One-based page number that call() sends; with pageSize 15, page 3 asks for records 31 to 45.
	 */
	private int page = 1;
	private int pageSize = 15;
	private Button getMorePointBtn;
	private TextView pointsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title has to be requested before super.onCreate and setContentView, because
		// Android rejects window feature requests once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_rules);
		customBackTitleBar(R.string.point_detail);
		initView();
	}

	/**
	 * Puts the points layout into the custom title, fills its title, wires its back button to this
	 * activity's onClick, and shows the current total from getPoint().
	 */
	@Override
	public void customBackTitleBar(int titleStringId) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_my_points);
		TextView titleText = (TextView) this.findViewById(R.id.bar_title);
		titleText.setText(titleStringId);
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		TextView pointsText = (TextView) findViewById(R.id.points);
		pointsText.setText(getPoint() + "");
	}

	private void initView() {
		this.getMorePointBtn = (Button) findViewById(R.id.how_get_more_point);
		getMorePointBtn.setOnClickListener(this);
		this.pointsText= (TextView) findViewById(R.id.points);
		pointsText.setText(getPoint() + "");
		listView = (QCardListView) findViewById(R.id.list);
		// Must be set before setAdapter, because RuleAdapter.getView() inflates rows through this
		// field.
		inflater = LayoutInflater.from(this);
		adapter = new RuleAdapter();
		listView.setAdapter(adapter);
		listView.setQCardListViewListener(this);
		doAsync(this, this);
	}

	@Override
	public void onRefresh() {
		// The full loading indicator appears only when there is nothing on screen yet; otherwise
		// the list's own pull header shows progress.
		if (adapter == null || adapter.getCount() == 0) {
			hiddenError();
			this.startLoad();
		}
		page = 1;
		refresh = true;
		doAsync(this, this);
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the fetch because call() reads the field when it runs.
		page++;
		refresh = false;
		doAsync(this, this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.how_get_more_point) {
			MobclickAgent.onEvent(this, "获取积分");
			startActivity(new Intent(this, GetPointsActivity.class));
		}
	}

	@Override
	public Group<MyPoint> call() throws Exception {
		return QCardHttpApi.getInstance().getMyPoints(pageSize, page);
	}

	@Override
	public void onCallback(Group<MyPoint> group) {
		long curMillis = System.currentTimeMillis();
		if (refresh) {
			// Clears the flag so later load-more results are appended; only onRefresh() sets it
			// back to true.
			refresh = !refresh;
			adapter.setData(group.getData());
			stopLoad();

			// A total of zero shows the empty/error view instead of the list.
			if (group.getTotal() == 0) {
				showError(null);
			} else {
				hiddenError();
			}
			boolean loadMoreBtnVisible = false;
			// Load-more stays enabled only while records remain and the last page was full; with
			// total 40, pages of 15 give 15 and 30 shown (enabled), then 40 shown (disabled).
			if (group.getTotal() > adapter.getCount()
					&& group.size() >= pageSize) {
				loadMoreBtnVisible = true;
			}
			listView.setPullLoadEnable(loadMoreBtnVisible);

		} else {
			adapter.addData(group.getData());
			boolean loadMoreBtnVisible = false;
			if (group.getTotal() > adapter.getCount()
					&& group.size() >= pageSize) {
				loadMoreBtnVisible = true;
			}
			listView.setPullLoadEnable(loadMoreBtnVisible);
		}
		// The time this result arrived is given to the list as its last-updated label.
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}

	class RuleAdapter extends BaseAdapter {
		private List<MyPoint> mData = new ArrayList<MyPoint>();

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addData(List<MyPoint> data) {
			mData.addAll(data);
			notifyDataSetChanged();
		}

		/**
		 * Replaces all rows; addData() keeps the existing rows and adds the new page after them.
		 */
		public void setData(List<MyPoint> data) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row already carries its ViewHolder in its tag, so the view lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.point_rule_item, null);
				holder.taskText = (TextView) convertView.findViewById(R.id.task);
				holder.pointText = (TextView) convertView
						.findViewById(R.id.points);
				holder.timeText = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyPoint myPoint = mData.get(position);
			holder.taskText.setText(myPoint.getName());

			int points = myPoint.getPoint();
			// Zero and gains are drawn in red and deductions in green.
			if (points >= 0) {
				holder.pointText.setTextColor(Color.RED);
				holder.pointText.setText(points + "");
			} else {
				holder.pointText.setTextColor(Color.GREEN);
				holder.pointText.setText(points + "");
			}
			holder.timeText.setText(myPoint.getTime());
			return convertView;
		}

		class ViewHolder {
			TextView taskText;
			TextView pointText;
			TextView timeText;
		}
	}
}
