/*
 * Shows the home screen: a list of recommended items fetched in the background, where the first
 * getTopCount() items fill an auto-advancing banner in a list header and the rest fill the list.
 * onRefresh is the one way loading starts, called from setup and from pull-to-refresh; it runs
 * call() through doAsync, and onCallback rebuilds the banner and list from the result. The banner
 * timer is stopped on pause, and restarted on resume only when the banner has items. Taps on the
 * banner or the list resolve to a HomeItem and are routed by URL prefix to a detail activity or to
 * a page of the parent MainActivity.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.HomeAdapter;
import com.galdemex.qcard.adapter.HomeImageAdapter;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.HomeItem;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.Constants;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.CircleFlowIndicator;
import com.galdemex.qcard.widget.QCardListView;
import com.galdemex.qcard.widget.ViewFlow;

import java.util.List;

public class HomeActivity extends AsyncBaseActivity<Group<HomeItem>> implements AdapterView.OnItemClickListener, QCardListView.OnQCardListViewListener{

	private QCardListView mListView;
	private String mCityId;
	private int mHeight;
	
	private View header;
	private ViewFlow gallery;
	private CircleFlowIndicator navi;
	
	private HomeAdapter  homeAdapter;
	private HomeImageAdapter imgAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		initView();
	}

	private void initView() {
		mCityId = getCityId();
		mListView = (QCardListView) findViewById(R.id.list);
		
		// Example: a width of 720 becomes 705 and a height of (int)(705 * 0.483) = 340; a width
		// under 100 falls back to 480, giving 465 and a height of 224.
		int w = getResources().getDisplayMetrics().widthPixels;
		if(w<100)
			w = 480;
		w = w-15;
		mHeight = (int) (w * 0.483);     // 按宽度比例计算图片高度
		
		// The header is inflated once and kept; it is attached to the list only when banner data
		// arrives in onCallback.
		header = LayoutInflater.from(this).inflate(R.layout.home_header, null);
		gallery = (ViewFlow) header.findViewById(R.id.gallery);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mHeight);
		gallery.setLayoutParams(params);
		gallery.setOnItemClickListener(this);
		
		navi = (CircleFlowIndicator) header.findViewById(R.id.navi);
		
		// The banner adapter gets the same reduced width w that the banner height was derived
		// from.
		imgAdapter = new HomeImageAdapter(this, w);
		gallery.setAdapter(imgAdapter);
		
		mListView.setPullLoadEnable(false);  //取消加载更多
		mListView.setQCardListViewListener(this);
		mListView.setOnItemClickListener(this);
		gallery.setOnItemClickListener(this);
		// 无登陆
		hiddenLoginBtn();
		
		onRefresh();           // 加载列表数据
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.removeTask();
		// With no banner items there is nothing to flow, so the timer stays off until onCallback
		// fills the banner.
		if(imgAdapter!=null && imgAdapter.getCount()>0){
			gallery.startAutoFlowTimer();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopped while hidden; onResume starts it again only if the banner has items.
		gallery.stopAutoFlowTimer();
	}

	@Override
	public Group<HomeItem> call() throws Exception {
		// Runs through doAsync from onRefresh; the result is delivered to onCallback.
		return getHttpApi().getRecommendList();
	}

	@Override
	public void onCallback(Group<HomeItem> group) {
		// Ends both the full-screen loading state and the pull-refresh header, stamping it with
		// the current time.
		stopLoad();
		long time = System.currentTimeMillis();
		mListView.loadComplete(DateUtil.formatDate(time));
		// add header view
		int length = group.getTopCount();
		if(length >0){
			// The banner header is added only while the count is exactly 1, so later refreshes,
			// which see the larger count, do not add it again.
			if(mListView.getHeaderViewsCount() == 1){
				mListView.addHeaderView(header, null, false);
			}
			// A view over the first length items, so the data must hold at least length items.
			List<HomeItem> headerData = group.getData().subList(0, length);
			imgAdapter.setData(headerData);
			// With 4 banner items this selects position 200, a multiple of 4, well ahead of
			// position 0.
			gallery.setSelection(length * 50);
			// 20000 ms, so the banner advances every 20 seconds.
			gallery.setTimeSpan(20000L);
			gallery.startAutoFlowTimer();
			// The indicator and the flow are linked both ways so the dots follow the current page.
			navi.setViewFlow(gallery);
			gallery.setFlowIndicator(navi); 
		}
		// list view data
		List<HomeItem> listItem;
		// Example: 10 items with 4 in the banner give the list items 4 to 9; when the banner takes
		// every item, the list gets the full data.
		if(group.getData() != null && group.size() > length && group.size()>0)
			listItem = group.getData().subList(length, group.size());
		else 
			listItem = group.getData();
		
		// A new adapter is built on every callback, passing the banner height.
		homeAdapter = new HomeAdapter(this, mHeight);
		mListView.setAdapter(homeAdapter);
		homeAdapter.setData(listItem);
		
		// The overridden showError shows the base error view only while the adapter is empty.
		if (group.getTotal() == 0) {
			showError(null);
		} else {
			hiddenError();
		}
	}

	@Override
	public void onRefresh() {
		gallery.stopAutoFlowTimer();
		// The loading and error states are reset only when nothing is shown yet; otherwise the
		// refresh runs behind the current content.
		if (homeAdapter==null || homeAdapter.getCount() == 0) {
			hiddenError();
			startLoad();
		}
		doAsync(this, this);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void showError(Exception e) {
		// Content already on screen stays visible on failure, and the pull-refresh header is
		// always closed.
		if (homeAdapter == null || homeAdapter.getCount() == 0) {
			super.showError(e);
		}
		long time = System.currentTimeMillis();
		mListView.loadComplete(DateUtil.formatDate(time));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All key handling is delegated to the parent activity.
		return getParent().onKeyDown(keyCode, event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// A banner position indexes its repeated items; a list position counts the header rows first.
		HomeItem item = (HomeItem) (parent == gallery ? imgAdapter.getItem(position)
				: homeAdapter.getItem(position - mListView.getHeaderViewsCount()));
		// Items without a URL do nothing when tapped.
		if(item != null && item.getUrl() != null){
			String url = item.getUrl();
			// judge the url start with
			if(url.startsWith(Constants.WELFAREDETAIL_PAGE)){
				String aid = item.getId();
				// An item with no id opens nothing.
				if(aid != null){
					if(aid.startsWith("T"))  //id 以 T 开头时进入 LotteryActivity
						startActivity(new Intent(this, LotteryActivity.class).putExtra("aid", item.getId()));
					else
						startActivity(new Intent(this, AdDetailActivity.class).putExtra("aid", item.getId()));
				}
			} else if(url.startsWith(Constants.DICEDETAIL_PAGE)) {
				// The dice page opens without extras.
				startActivity(new Intent(this, DiceActivity.class));
			} else if(url.startsWith(Constants.TREASUREDETAIL_PAGE)){
				String aid = item.getId();
				if(aid != null){
					startActivity(new Intent(this, LotteryActivity.class).putExtra("aid", item.getId()));
				}
			} else if(url.startsWith(Constants.TREASUREDETAIL_PAGE)){
				String aid = item.getId();
				if(aid != null){
					startActivity(new Intent(this, LotteryActivity.class).putExtra("aid", item.getId()));
				}
			}else if(url.startsWith(Constants.TREASURELIST_PAGE)){
				((MainActivity) getParent()).goTreasuerListPage();
			}else if(url.startsWith(Constants.ORDERLIST_PAGE)){
				((MainActivity) getParent()).goOrderListPage();
			}else if(url.startsWith(Constants.WELFARELIST_PAGE)){
				((MainActivity) getParent()).goWafareListPage();
			}
		}
	}
}
