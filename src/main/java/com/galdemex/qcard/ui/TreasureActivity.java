/*
 * Shows a paged list of treasure ads for the current city, with a dice rule row mixed in on full
 * reloads, plus the user's points or a login button. onRefresh and onLoadMore set page and
 * refresh, then doAsync runs call() to fetch the rule and a page. onCallback replaces or appends
 * rows and decides whether more pages can load. City changes seen in onResume or from the service
 * reload from page 1, and taps open the dice, lottery or detail screen depending on the row.
 */
package com.galdemex.qcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.TreasureAdapter;
import com.galdemex.qcard.async.PointTask;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.Constants;
import com.galdemex.qcard.util.DateUtil;
import com.galdemex.qcard.widget.QCardListView;
import com.galdemex.qcard.widget.QCardListView.OnQCardListViewListener;

import java.io.Serializable;
import java.util.List;

public class TreasureActivity extends AsyncBaseActivity<Group<Ad>> implements
		OnItemClickListener, OnQCardListViewListener {

	private QCardListView mListView;

	/**
	 * page, pageSize and refresh are volatile because call(), run through doAsync, reads values
	 * set by the UI handlers.
	 */
	private volatile int page = 1;

	private volatile int pageSize = 20;

	private TreasureAdapter adapter;

	private volatile boolean refresh = true;

	private ImageButton loginBtn;

	private TextView pointsText;

	private String mCityId;

	private DicePointRule dicePointRule;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treasure);
		initView();
	}

	private void initView() {
		mCityId = getCityId();
		mListView = (QCardListView) findViewById(R.id.list);
		loginBtn = (ImageButton) findViewById(R.id.login_key);
		pointsText = (TextView) findViewById(R.id.points);
		pointsText.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		adapter = new TreasureAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mListView.setQCardListViewListener(this);

		onRefresh();
	}
	
	@Override
	public synchronized Group<Ad> call() throws Exception {
		// Only a refresh fetches the dice rule. A failure there is swallowed so the ad page still
		// loads, leaving dicePointRule as it was.
		if (refresh) {
			// 查询骰子规则
			try {
				dicePointRule = getHttpApi().getDicePointRule();
			} catch (Exception e) {
				// do nothing
			}
		}
		return getHttpApi().getAdList(mCityId, Constants.TREASURE, 0, pageSize, page);
	}

	@Override
	public void onCallback(Group<Ad> group) {
		long curMillis = System.currentTimeMillis();
		mListView.loadComplete(DateUtil.formatDate(curMillis));
		if (refresh) {
			stopLoad();
			adapter.setData(group.getData(), dicePointRule);
		} else {
			adapter.addAdData(group.getData());
		}
		// Cleared here so later callbacks append unless onRefresh sets it again.
		refresh = false;
		boolean hasMore = true;

		// len is the number of dice rows the adapter shows: the entry plus at most two rules. For
		// example, 3 rules give len 3.
		int len = 0;
		if (dicePointRule != null) {
			List<DiceRule> diceRuleList = dicePointRule.getDiceRuleList();
			if (diceRuleList != null) {
				len = Math.min(diceRuleList.size(), 2) + 1;
			}
		}

		// Paging stops once the adapter holds total*2+len rows, or when a page comes back short.
		// For example, with total 30 and len 3, 63 rows end it; so does a page of 12 when pageSize
		// is 20.
		if (((group.getTotal() * 2) + len) <= adapter.getCount()
				|| group.size() < pageSize) {
			hasMore = false;
		}
		mListView.setPullLoadEnable(hasMore);
		hiddenError();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isLogin()) {
			loginBtn.setVisibility(View.GONE);
			pointsText.setVisibility(View.VISIBLE);
			// A negative cached point value is not shown; MyPointTask's onPointCallback writes the
			// fetched points when they arrive.
			if (getPoint() >= 0) {
				pointsText.setText(getPoint() + "");
			}
			new MyPointTask(TreasureActivity.this);
		} else {
			loginBtn.setVisibility(View.VISIBLE);
			pointsText.setVisibility(View.GONE);
		}
	}

	private class MyPointTask extends PointTask {

		public MyPointTask(Activity activity) {
			super(activity);
		}

		@Override
		public void onPointCallback(int points) {
			pointsText.setText(points + "");
		}
	}
	
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.points) {
			startActivity(new Intent(this,MyPointsActivity.class));
			MobclickAgent.onEvent(this, "当前积分");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.removeTask();
		// Paired with unregisterCityBroadcastReceiver in onPause.
		registerCityBroadcastReceiver();
		// If the city changed while this screen was away, reload from page 1 for the new city.
		if (!isEqual(mCityId, getCityId())) {
			mCityId = getCityId();
			onRefresh();
		}
		if (isLogin() && (getPoint() >= 0)) {
			pointsText.setText(getPoint() + "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterCityBroadcastReceiver();
	}

	@Override
	protected void onCityChange(String cityId, boolean fromService) {
		super.onCityChange(cityId, fromService);
		mCityId = cityId;
		// mCityId is updated either way, but only a change from the service reloads the list.
		if (fromService) {
			onRefresh();
		}
	}

	public void onRefresh() {
		// The full loading view appears only when there are no rows yet; a refresh over existing
		// rows keeps them until the callback replaces them.
		if (adapter == null || adapter.getCount() == 0) {
			hiddenError();
			startLoad();
		}
		page = 1;
		refresh = true;
		doAsync(this, this);
	}

	public void onLoadMore() {
		// For example, after page 1 this asks for page 2 with the same pageSize of 20, and
		// onCallback appends it.
		page++;
		refresh = false;
		doAsync(this, this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is not an adapter row, so adapter index is position - 1. The dice rule's image
		// row opens the dice screen, other type-1 rows open a lottery, and everything else opens
		// details.
		if (position != 0) {
			int type = adapter.getItemViewType(position - 1);
			if (type == 1) {
				if (adapter.getItem(position - 1) instanceof DicePointRule) {// 跳转到骰子
					startActivity(new Intent(TreasureActivity.this,
							DiceActivity.class).putExtra("diceRulePoint",
							dicePointRule));
				} else {
					Ad ad = (Ad) adapter.getItem(position - 1);
					startActivity(new Intent(TreasureActivity.this,
							LotteryActivity.class).putExtra("ad", ad));
				}

			} else {
				Serializable ad = (Serializable) adapter.getItem(position - 1);
				Intent intent = new Intent(TreasureActivity.this,
						DetailActivity.class).putExtra("ad", ad);
				// Detail rows also receive the dice rule, which is null if it was never fetched.
				intent.putExtra("diceRulePoint", dicePointRule);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go to the parent activity. getParent() is null unless this activity is
		// embedded in one, so this screen must run inside a parent.
		return getParent().onKeyDown(keyCode, event);
	}
}
