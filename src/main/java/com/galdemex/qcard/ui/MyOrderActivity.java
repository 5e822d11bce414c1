/*
 * Shows the user's orders in a pull-to-refresh list, paging through getJoinAdList 20 at a time and
 * opening an order's detail on tap. The activity is both callable and callback for doAsync.
 * onRefresh and onLoadMore set page and the refresh flag, and onCallback uses the flag to replace
 * or append rows and to enable load-more. The list reloads on every resume.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.OrderAdapter;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.QCardListView;

public class MyOrderActivity extends AsyncBaseActivity<Group<MyAd>> implements
		QCardListView.OnQCardListViewListener, AdapterView.OnItemClickListener {
	private QCardListView listView;
	private OrderAdapter adapter;
	
	private volatile boolean refresh = true;
	/**
	 * True before the first load and after a refresh with no orders; it makes onRefresh clear the
	 * rows and show the loading view.
	 */
	private boolean change = true;
	private int page = 1;
	private int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mine_order);
		
		initView();
		
	}

	private void initView() {
		listView = (QCardListView) findViewById(R.id.list);
		adapter = new OrderAdapter(this);
		listView.setAdapter(adapter);
		listView.setQCardListViewListener(this);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from an order detail.
		onRefresh();
	};

	@Override
	public Group<MyAd> call() throws Exception {
		return QCardHttpApi.getInstance().getJoinAdList(getCityId(), pageSize, page);
	}

	@Override
	public void onCallback(Group<MyAd> group) {
		long curMillis = System.currentTimeMillis();
		if (refresh) {
			refresh = !refresh;
			adapter.setData(group.getData());
			stopLoad();
			// No orders: showError(null) shows the base error view if the adapter holds no rows
			// and sets page from the row count; change stays true.
			if (group.getTotal() == 0) {
				showError(null);
				change = true;
			} else {
				hiddenError();
				change = false;
			}
			
			boolean hasMore = true;
			// Load-more stays on only while rows are below the total and the page was full: with
			// total 45, the third page of 5 items leaves 45 rows and turns it off.
			if (group.getTotal() <= adapter.getCount() || group.size() < pageSize) {
				hasMore = false;
			}
			listView.setPullLoadEnable(hasMore);
		} else {
			adapter.addData(group.getData());
			boolean hasMore = true;
			if (group.getTotal() <= adapter.getCount() || group.size() < pageSize) {
				hasMore = false;
			}
			listView.setPullLoadEnable(hasMore);
		}
		
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}

	@Override
	public void showError(Exception e) {
		// The full error view is shown only when there are no rows to keep on screen.
		if (adapter == null || adapter.getCount() == 0) {
			super.showError(e);
		}
		
		// E.g. 40 rows after a failed request for page 3 gives page 2, so the next load-more asks
		// for 3 again.
		long curMillis = System.currentTimeMillis();
		// Both pull indicators are always stopped, even when rows remain, and a failed page is
		// given back.
		page = adapter.getCount() / pageSize;
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}
	
	@Override
	public void onRefresh() {
		if (change) {
			hiddenError();
			startLoad();
			adapter.clearData();
		}
		page = 1;
		refresh = true;
		
		doAsync(this, this);
	}

	@Override
	public void onLoadMore() {
		page++;
		refresh = false;
		doAsync(this, this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 opens nothing; position n maps to adapter row n - 1.
		if (position != 0) {
			MyAd ad = (MyAd) adapter.getItem(position - 1);
			if (ad != null) {
				startActivityForResult(new Intent(this, OrderDetailActivity.class).putExtra("myAd", ad), 10010);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Embedded in a parent, the parent takes the keys; stand-alone, this activity does.
		return getParent() != null ? getParent().onKeyDown(keyCode, event)
				: super.onKeyDown(keyCode, event);
	}
	
}
