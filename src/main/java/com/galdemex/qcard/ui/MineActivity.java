/*
 * Shows the user's point total and two switchable lists. The first is favourites, fetched page by
 * page from getFollowAdList into a waterfall view; the second is orders, fetched from
 * getJoinAdList into a pull-to-refresh list. The two radio buttons choose which view is visible
 * and start a reload. The activity itself is the async callable and callback for orders, while
 * WaterfallOnRefreshListener supplies its own callable and callback for favourites. Each list
 * keeps a page counter and a refresh flag that is set before a request and read by the callback to
 * replace or append rows, and a favourite-change broadcast plus a city comparison decide when
 * favourites reload.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.OrderAdapter;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.async.PointTask;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.QCardListView;
import com.galdemex.qcard.widget.WaterFallScrollView;

public class MineActivity extends AsyncBaseActivity<Group<MyAd>> 
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		QCardListView.OnQCardListViewListener, AdapterView.OnItemClickListener {
	private RadioButton favoriteBtn;
	private RadioButton orderBtn;
	private ImageButton settingBtn;

	private TextView pointsText;
	private Button getMorePointBtn;
	
	/**
	 * City id the favourites were last loaded for; compared with getCityId() in onResume and when
	 * the favourites button is checked, to decide whether to reload.
	 */
	private String mCityId;
	
	// waterfall
	private WaterFallScrollView waterfallScroll;
	private WaterfallOnRefreshListener waterfallOnRefreshListener;
	private BroadcastReceiver favoriteReceiver;
	/**
	 * True while the waterfall is the visible view; starts true to match initView, which shows the
	 * waterfall and hides the order list.
	 */
	private boolean isFavoriteView = true;
	private int favoritePageSize = 20;
	/**
	 * Favourite page last requested: set to 1 by a refresh, incremented by load-more, and set back
	 * by showError to the number of whole pages loaded.
	 */
	private int favoritePage = 0;
	/**
	 * Set when a favourite-change broadcast arrives while favourites cannot reload at once;
	 * cleared by the next favourite refresh.
	 */
	private boolean favoriteChange = false;
	/**
	 * Written before each favourite request and read in its callback to choose between replacing
	 * and appending items.
	 */
	private volatile boolean favoriteRefresh = true;
	
	// list
	private QCardListView listView;
	private OrderAdapter adapter;
	/**
	 * Written by onRefresh and onLoadMore before doAsync and read in onCallback to choose setData
	 * or addData.
	 */
	private volatile boolean refresh = true;
	/**
	 * True before the first order load and after a refresh that found no orders; it makes
	 * onRefresh clear the rows and show the loading view instead of refreshing in place.
	 */
	private boolean change = true;
	private int page = 1;
	private int pageSize = 20;
	
	private View myPointView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mine);
		
    	registerFavoriteBroadcastReceiver();
    	
    	initView();
	}

	private void initView() {
		getMorePointBtn = (Button) findViewById(R.id.how_get_more_point);
		favoriteBtn = (RadioButton) findViewById(R.id.my_favorite);
		orderBtn = (RadioButton) findViewById(R.id.my_order);
		settingBtn = (ImageButton) findViewById(R.id.setting);
		pointsText = (TextView) findViewById(R.id.points);

		favoriteBtn.setOnCheckedChangeListener(this);
		orderBtn.setOnCheckedChangeListener(this);

		settingBtn.setOnClickListener(this);
		getMorePointBtn.setOnClickListener(this);
		
		// A cached positive total is shown at once; for zero or less a MyPointTask is created,
		// whose onPointCallback writes the fetched value into pointsText.
		int points = QCardApplication.getInstance().getPoint();
		if (points > 0) {
			pointsText.setText(points+"");
		} else {
			new MyPointTask(this);
		}
		
		//下面代码处理瀑布图
		waterfallScroll = (WaterFallScrollView) findViewById(R.id.waterfall_scroll);
		
		waterfallOnRefreshListener = new WaterfallOnRefreshListener();
		waterfallScroll.setOnRefreshListener(waterfallOnRefreshListener);
		waterfallScroll.setOnItemClickListener(new WaterfallOnItemClickListener());
		// Favourites are shown first; the order list stays hidden until the order button is
		// checked.
		waterfallScroll.setVisibility(View.VISIBLE);
		
		//下面代码处理列表视图
		listView = (QCardListView) findViewById(R.id.list);
		adapter = new OrderAdapter(this);
		listView.setAdapter(adapter);
		listView.setQCardListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.GONE);
		
		myPointView = findViewById(R.id.my_points_view);
		myPointView.setOnClickListener(this);
	}
	
	@Override
	public void onRefresh() {
		// With change set, old rows are cleared and the loading view shown; otherwise the current
		// rows stay visible until onCallback replaces them.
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
	public Group<MyAd> call() throws Exception {
		// Reads page and pageSize as onRefresh or onLoadMore set them just before doAsync.
		return QCardHttpApi.getInstance().getJoinAdList(getCityId(), pageSize, page);
	}

	@Override
	public void onCallback(Group<MyAd> group) {
		long curMillis = System.currentTimeMillis();
		if (refresh) {
			// Cleared here so that only the response to a refresh replaces the rows.
			refresh = !refresh;
			adapter.setData(group.getData());
			stopLoad();
			// A total of 0 keeps change set, so the next onRefresh clears the list and shows
			// loading again.
			if (group.getTotal() == 0) {
				change = true;
			} else {
				hiddenError();
				change = false;
			}
			
			boolean hasMore = true;
			// Load-more stays on only while fewer rows are shown than the server total and the
			// page was full. With total 45 and pageSize 20, pages leave 20, 40, then 45 rows; the
			// third page has 5 items and 45 <= 45, so it turns off.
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
		
		// Stops the list's pull indicators and stamps the update time.
		listView.loadComplete(DateUtil.formatDate(curMillis));
	}

	@Override
	public void showError(Exception e) {
		// Failures of the order list, the favorites and the points all end here. Both lists stop
		// loading, and each page goes back to the last one its list holds, so the next load-more
		// asks for the failed page again.
		long curMillis = System.currentTimeMillis();
		// E.g. 40 rows after a failed request for page 3 gives page 2, and the next onLoadMore
		// asks for 3 again; with no rows it gives 0.
		page = adapter.getCount() / pageSize;
		listView.loadComplete(DateUtil.formatDate(curMillis));
		favoritePage = waterfallScroll.getLoadCount() / favoritePageSize;
		waterfallScroll.onRefreshComplete(curMillis);
		waterfallScroll.onLoadMoreComplete();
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
	protected void onResume() {
		super.onResume();
		
		// Points are fetched again on every resume; the city receiver registered here is
		// unregistered in onPause.
		new MyPointTask(this);
		registerCityBroadcastReceiver();
		
		// Favourites reload only when the city differs from the one last loaded or a change is
		// pending; the order list reloads on every resume.
		if (isFavoriteView) {
			if (!isEqual(mCityId, getCityId()) || favoriteChange) {
				mCityId = getCityId();
				waterfallOnRefreshListener.onRefresh();
			}
		} else {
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
		// Pairs with the registration made in onCreate.
		unregisterReceiver(favoriteReceiver);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setting) {
			MobclickAgent.onEvent(this, "设置");
			startActivityForResult(new Intent(this, SettingActivity.class), 1001);
		} else if (v.getId() == R.id.how_get_more_point) {
			MobclickAgent.onEvent(this, "获取积分");
			startActivity(new Intent(this, GetPointsActivity.class));
		} else if (v.getId() == R.id.my_points_view) {
			MobclickAgent.onEvent(this, "当前积分");
			startActivity(new Intent(this, MyPointsActivity.class));
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The call for an unchecked button is ignored; only a checked button switches views.
		if (!isChecked) {
			return;
		}
		
		switch (buttonView.getId()) {
		case R.id.my_favorite:
			MobclickAgent.onEvent(this, "我的收藏");
			
			isFavoriteView = true;
			// Any loading view left from the other list is dismissed before switching.
			stopLoad();
			waterfallScroll.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			// Returning to favourites keeps the shown items unless the city changed or a favourite
			// change is pending.
			if (isEqual(mCityId, getCityId()) && !favoriteChange) {
				return;
			}
			
			mCityId = getCityId();
			
			waterfallOnRefreshListener.onRefresh();
			break;
		case R.id.my_order:
			MobclickAgent.onEvent(this, "我的订单");
			
			isFavoriteView = false;
			stopLoad();
			waterfallScroll.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			// Orders reload on every switch to this view.
			onRefresh();
			
			break;
		}
	}

	private void registerFavoriteBroadcastReceiver() {
    	favoriteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFavoriteChange();
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_FAVORITE_CHANGE);
		// Registered from onCreate to onDestroy, so it can fire while the activity is in the
		// background. onFavoriteChange then only marks the change.
		registerReceiver(favoriteReceiver, filter);
    }
	
	private void onFavoriteChange() {
		// Reloads at once only when resumed with favourites visible; otherwise the flag lets
		// onResume or the favourites button reload later.
		if (resume &&isFavoriteView) {
			waterfallOnRefreshListener.onRefresh();
		} else {
			favoriteChange = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, is handed to the parent activity and its result returned.
		return getParent().onKeyDown(keyCode, event);
	}
	
	private class WaterfallOnRefreshListener implements WaterFallScrollView.OnRefreshListener {
		 @Override
		 public void onRefresh() {
			 waterfallScroll.refresh();
			 
			 // The loading view appears only if the waterfall reports empty after refresh(), so a
			 // pull refresh over shown items keeps them on screen.
			 if (waterfallScroll.isEmpty()) {
				 startLoad();
			 }
			 
			 favoriteChange = false;
			 favoriteRefresh = true;
			 // 下拉刷新
             favoritePage = 1;
             
             AsyncUtil.doAsync(MineActivity.this, new Callable<Group<Ad>>() {
                 @Override
                 public synchronized Group<Ad> call() throws Exception {
                     return getHttpApi().getFollowAdList(getCityId(), favoritePageSize, favoritePage);
                 }
             }, new Callback<Group<Ad>>() {
                 @Override
                 public void onCallback(Group<Ad> group) {
                	 stopLoad();
                	 if (favoriteRefresh) {
	     				waterfallScroll.onRefreshComplete(System.currentTimeMillis());
	     				waterfallScroll.refreshData(group.getData());
                	 } else {
                		 waterfallScroll.addItemToContainer(group.getData());
                	 }
                	 // Any page with fewer than favoritePageSize items, e.g. 12 of 20, turns
                	 // further loading off.
                	 if (group.size() < favoritePageSize) {
	     				 waterfallScroll.setMore(false);
	     			 } else {
	     				 waterfallScroll.setMore(true);
	     			 }
                 }
             });
		 }

		 @Override
		 public void onLoadMore() {
			 // 加载更多			 
             favoritePage++;
             // With the flag false, the shared callback logic appends this page to the container
             // instead of replacing it.
             favoriteRefresh = false;
             
             AsyncUtil.doAsync(MineActivity.this, new Callable<Group<Ad>>() {
                 @Override
                 public synchronized Group<Ad> call() throws Exception {
                     return getHttpApi().getFollowAdList(getCityId(), favoritePageSize, favoritePage);
                 }
             }, new Callback<Group<Ad>>() {
                 @Override
                 public void onCallback(Group<Ad> group) {
                	 stopLoad();
                	 if (favoriteRefresh) {
	     				waterfallScroll.onRefreshComplete(System.currentTimeMillis());
	     				waterfallScroll.refreshData(group.getData());
                	 } else {
                		 waterfallScroll.addItemToContainer(group.getData());
                	 }
                	 if (group.size() < favoritePageSize) {
	     				 waterfallScroll.setMore(false);
	     			 } else {
	     				 waterfallScroll.setMore(true);
	     			 }
                 }
             });
		 }
	}
	
	private class WaterfallOnItemClickListener implements WaterFallScrollView.OnItemClickListener {
		@Override
		public void onItemClick(Ad ad) {
			// A null item opens nothing; otherwise the detail screen gets the ad id under "aid".
			if (ad != null) {
    			startActivity(new Intent(MineActivity.this, AdDetailActivity.class)
    					.putExtra("aid", ad.getId()));
    		}
		}
		
	}
	
	/**
	 * Point fetch whose result is written into pointsText.
	 */
	private class MyPointTask extends PointTask {

		public MyPointTask(Activity activity) {
			super(activity);
		}
		
		@Override
		public void onPointCallback(int points) {
			pointsText.setText(points+"");
		}
		
	}
	
}
