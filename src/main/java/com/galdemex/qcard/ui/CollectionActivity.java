/*
 * Shows ads in a waterfall scroll view, loaded page by page through AsyncBaseActivity. doAsync
 * runs call() in the background and delivers the result to onCallback, or to showError on failure.
 * The shared `page` and `refresh` fields decide which page is requested and whether the result
 * replaces or extends the list: onRefresh restarts at page 1, onLoadMore moves to the next page. A
 * QuickAction menu built from the database categories picks the category filter. The loaded city
 * is tracked, and the list reloads when the city changes.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.widget.QuickAction;
import com.galdemex.qcard.widget.WaterFallScrollView;

public class CollectionActivity extends AsyncBaseActivity<Group<Ad>> implements QuickAction.OnActionItemClickListener, WaterFallScrollView.OnRefreshListener,WaterFallScrollView.OnItemClickListener {
	
	private QuickAction mQuickAction;
	private TextView categoryText;
	private ImageButton refreshBtn;
	private WaterFallScrollView waterfallScroll;
	/**
	 * Items requested per page; a shorter reply marks the end of the data.
	 */
	private int pageSize = 20;
	private int page = 0;
	/**
	 * True when the next result should replace the list, false when it should be appended.
	 */
	private volatile boolean refresh = true;
	private String categoryId;
	/**
	 * City the current list was loaded for; onResume compares it with the current city.
	 */
	private String mCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);
		initView();
		initQuickAction();
	}
	
	private void initView(){ 
		categoryText = (TextView)findViewById(R.id.title);
		categoryText.setOnClickListener(this);
		refreshBtn = (ImageButton) findViewById(R.id.refresh);
		refreshBtn.setOnClickListener(this);
		waterfallScroll = (WaterFallScrollView) findViewById(R.id.waterfall_scroll);
		waterfallScroll.setOnRefreshListener(this);
		waterfallScroll.setOnItemClickListener(this);
		mCityId = getCityId();
		onRefresh();	
		hiddenLoginBtn();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.removeTask();
		registerCityBroadcastReceiver();
		// Reloads only if the city changed while this screen was paused.
		if(!isEqual(mCityId, getCityId())) {
			mCityId = getCityId();
			onRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unRegisterCityBroadcastReceiver();
	}
	
	/**
	 * Reads categoryId and page at run time, so they must be set before doAsync. The synchronized
	 * keyword keeps two loads on this instance from running at once.
	 */
	public synchronized Group<Ad> call() throws Exception {
		return getHttpApi().getAdList(getCityId(), categoryId, 0, pageSize, page);
	}

	private void initQuickAction() {
		Group<Category> group = getDBApi().getCollectionCategoryList();
		// Put at index 0 as the first menu entry, with only its name set.
		Category cate = new Category();
		cate.setName(getString(R.string.all));
		group.add(0, cate);
		mQuickAction = new QuickAction(this);
		mQuickAction.setOnActionItemClickListener(this);
		mQuickAction.addActionItem(group.getData());
	}
	
	public void onCallback(Group<Ad> group) {
		stopLoad();
		if(refresh) {
			refreshBtn.setClickable(true);
			refreshBtn.setImageResource(R.drawable.refresh_selector);
			waterfallScroll.onRefreshComplete(System.currentTimeMillis());
			waterfallScroll.refreshData(group.getData());
		}else {
			waterfallScroll.addItemToContainer(group.getData());
		}
		
		// For example, 20 items keep load-more enabled, while 13 items turn it off.
		if(group.size() < pageSize)
			waterfallScroll.setMore(false);
		else
			waterfallScroll.setMore(true);
			
	}
	
	public void showError(Exception e) {
		refreshBtn.setClickable(true);
		refreshBtn.setImageResource(R.drawable.refresh_selector);
		waterfallScroll.onRefreshComplete(System.currentTimeMillis());
		// A failed page is given back, so the next load-more asks for it again.
		page = waterfallScroll.getLoadCount() / pageSize;
		waterfallScroll.onLoadMoreComplete();
		// The full error view appears only when there is nothing to show.
		if(waterfallScroll.isEmpty())
		  super.showError(e);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title:
			mQuickAction.show(v);
			break;
		case R.id.refresh:
			onRefresh();
			break;
		}
	}

	public void onItemClick(QuickAction source, int pos, Category category) {
		categoryId = category.getId();
		categoryText.setText(category.getName() + "");
		onRefresh();
	}

	public void onItemClick(Ad ad) {
		if(ad != null) {
			if("T".equals(ad.getCategoryId())) {
				startActivity(new Intent(this, LotteryActivity.class).putExtra("ad", ad));
			}else {
				startActivity(new Intent(this, AdDetailActivity.class).putExtra("aid", ad.getId()));
			}
		}
	}
	
	public void onRefresh() {
		// An empty list shows the full loading view; otherwise the scroll view's own refresh
		// indicator runs.
		if(waterfallScroll.isEmpty()) {
			hiddenError();
			startLoad();
		} else
			waterfallScroll.refresh();
		// The button stays disabled until onCallback or showError enables it again.
		refreshBtn.setClickable(false);
		refreshBtn.setImageResource(R.drawable.refresh_s);
		refresh = true;
		page = 1;
		doAsync(this, this);
	}

	public void onLoadMore() {
		page ++;
		refresh = false;
		doAsync(this, this);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Key events go to the parent activity, so this screen must be hosted inside one.
    	return getParent().onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onCityChange(String cityId, boolean isFromService) {
		super.onCityChange(cityId, isFromService);
		mCityId = cityId;
		// A city change from the service reloads at once. Other changes only update mCityId, which
		// also stops onResume from reloading.
		if(isFromService) {
			onRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
