/*
 * Shows a list of winners. It starts from the "winnerList" intent extra and fetches from the
 * server only when that is missing or empty, or on pull-to-refresh. Results and errors both end
 * the refresh with the current time.
 */
package com.galdemex.qcard.ui;

import android.os.Bundle;
import android.view.Window;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.WinnerAdapter;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.Winner;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.QCardListView;

import java.util.ArrayList;
import java.util.List;

public class WinnerListActivity extends AsyncBaseActivity<Group<Winner>> implements QCardListView.OnQCardListViewListener {
	
	private QCardListView listView;
	private WinnerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.winner_list);
		customBackTitleBar(R.string.winner_list);
		initView();
	}

	private void initView() {
		List<Winner> winnerList = (ArrayList<Winner>)getIntent().getSerializableExtra("winnerList");
		listView = (QCardListView)findViewById(R.id.list);
		adapter = new WinnerAdapter(this);
		adapter.setData(winnerList);
		listView.setAdapter(adapter);
		listView.setQCardListViewListener(this);
		listView.setPullLoadEnable(false);
		// A missing or empty extra triggers a fetch at once.
		if(winnerList == null || winnerList.size() == 0) {
			onRefresh();
		}
	}
	@Override
	public Group<Winner> call() throws Exception {
		return QCardHttpApi.getInstance().getWinnerList();
	}
	@Override
	public void onCallback(Group<Winner> group) {
		// The time is captured so the refresh footer shows when the data arrived.
		long curMillis = System.currentTimeMillis();
		adapter.setData(group.getData());
		stopLoad();
		// An empty result shows the error view even though the call succeeded.
		if(group.getTotal() == 0) {
			showError(null);
		} else {
			hiddenError();
		}
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}

	@Override
	public void showError(Exception e) {
		// The error view appears only when nothing is shown, so a failed refresh keeps existing
		// rows.
		if(adapter == null || adapter.getCount() == 0) {
			super.showError(e);
		}
		long curMillis = System.currentTimeMillis();
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}
	@Override
	public void onRefresh() {
		// Only an empty list hides the error and shows loading; with rows present, the refresh
		// fetches quietly.
		if(adapter.getCount() == 0) {
			hiddenError();
			startLoad();
			adapter.clearData();
		}
		doAsync(this, this);
	}

	@Override
	public void onLoadMore() {
	}
}
