/*
 * Shows the user's favourite ads for the current city in a waterfall view, paging through
 * getFollowAdList 20 at a time. The activity is its own async callable and callback. onRefresh and
 * onLoadMore set page and the refresh flag and call doAsync, and onCallback uses the flag to
 * replace or append items. A favourite-change broadcast, a city change from the base class and a
 * city comparison in onResume decide when the list reloads.
 */
package com.galdemex.qcard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.widget.WaterFallScrollView;

public class MyFavoriteActivity extends AsyncBaseActivity<Group<Ad>> 
	implements WaterFallScrollView.OnRefreshListener, WaterFallScrollView.OnItemClickListener {

	private WaterFallScrollView waterfallScroll;
	private String mCityId;
	private int pageSize = 20;
    /**
     * 0 only until the first onRefresh, which runs from initView and sets it to 1.
     */
    private int page = 0;
    private volatile boolean refresh = true; // 是否刷新
    /**
     * Set when a favourite change arrives while not resumed; cleared by onRefresh.
     */
    private boolean favoriteChange = false;
    private BroadcastReceiver favoriteReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_favorite);
		
		registerFavoriteBroadcastReceiver();
		
		initView();
	}

	private void initView() {
		// The city is recorded before the first load, so the onResume after onCreate sees no
		// change and does not load a second time.
		mCityId = getCityId();
		
		waterfallScroll = (WaterFallScrollView) findViewById(R.id.waterfall_scroll);
		waterfallScroll.setOnRefreshListener(this);
		waterfallScroll.setOnItemClickListener(this);
		
		onRefresh();
	}

	@Override
	public synchronized Group<Ad> call() throws Exception {
        return getHttpApi().getFollowAdList(getCityId(), pageSize, page);
	}

	@Override
	public void onCallback(Group<Ad> group) {
		if (refresh) {
				waterfallScroll.onRefreshComplete(System.currentTimeMillis());
				waterfallScroll.refreshData(group.getData());
		 } else {
       		 waterfallScroll.addItemToContainer(group.getData());
       	 }
       	 // A page shorter than pageSize, such as 12 items, ends paging; a full page keeps it on.
       	 if (group.size() < pageSize) {
				 waterfallScroll.setMore(false);
			 } else {
				 waterfallScroll.setMore(true);
			 }
	}
	
	@Override
	public void showError(Exception e) {
		// The pull and load-more indicators always stop, and a failed page is given back. The
		// full error view appears only when no items are shown.
		waterfallScroll.onRefreshComplete(System.currentTimeMillis());
		page = waterfallScroll.getLoadCount() / pageSize;
		waterfallScroll.onLoadMoreComplete();
		if (waterfallScroll.isEmpty()) {
			super.showError(e);
		}
	}

	@Override
	public void onItemClick(Ad ad) {
		if (ad != null) {
			startActivity(new Intent(this, AdDetailActivity.class)
					.putExtra("aid", ad.getId()));
		}
	}
	@Override
	public void onRefresh() {
		waterfallScroll.refresh();
		
		favoriteChange = false;
		refresh = true;
		// 下拉刷新
		page = 1;
        
        doAsync(this, this);
	}

	@Override
	public void onLoadMore() {
		 // 加载更多			 
        page++;
        refresh = false;
        
        doAsync(this, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Embedded in a parent, the parent takes the keys; stand-alone, this activity does.
		return getParent() != null ? getParent().onKeyDown(keyCode, event)
				: super.onKeyDown(keyCode, event);
	}
	
	private void registerFavoriteBroadcastReceiver() {
    	favoriteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFavoriteChange();
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_FAVORITE_CHANGE);
		registerReceiver(favoriteReceiver, filter);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.removeTask();
		registerCityBroadcastReceiver();
		
		// The city check runs first, and its refresh clears favoriteChange, so the second check
		// cannot reload again.
		if (!isEqual(mCityId, getCityId())) {
			mCityId = getCityId();
			onRefresh();
		}
		
		if (favoriteChange) {
			onRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unRegisterCityBroadcastReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(favoriteReceiver);
	}
	
	private void onFavoriteChange() {
		// Reloads at once while resumed; otherwise the flag defers the reload to onResume.
		if (resume) {
			onRefresh();
		} else {
			favoriteChange = true;
		}
	}
	
	@Override
	protected void onCityChange(String cityId, boolean fromService) {
		super.onCityChange(cityId, fromService);
		// The new city is recorded in every case, so onResume will not reload for it; only a
		// change from the service reloads here.
		mCityId = cityId;
		if (fromService) {
			onRefresh();
		}
	}
	
}
