/*
 * Lists the dice prize rules as a header with the rule detail text above one row per DiceRule. The
 * rules come from the "diceRulePoint" extra or, when that is absent, from a server load run
 * through the base activity's doAsync. Tapping a row opens DetailActivity for result with
 * finish=true, and a RESULT_OK reply closes this page.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.DiceRuleAdapter;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;

/**
 * 摇骰子活动规则页
 */
public class DiceRuleActivity extends AsyncBaseActivity<DicePointRule> implements AdapterView.OnItemClickListener{
	private ListView mListView;
	private DicePointRule diceRulePoint;
	private DiceRuleAdapter adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dice_rule);
		customBackTitleBar(R.string.dice_rule);
		initView();
	}
	
	private void initView(){
		mListView = (ListView)findViewById(R.id.list);
		diceRulePoint = (DicePointRule)this.getIntent().getSerializableExtra("diceRulePoint");
		// With the extra present the list is built at once and no request is made.
		if(diceRulePoint!=null){
			initData();
		}else{
			hiddenError();//隐藏重试按钮
			// The loading indicator stays until onCallback calls stopLoad.
			startLoad();//开始加载中动画
			//异步任务
			doAsync(this, this);
		}
		mListView.setOnItemClickListener(this);
	}
	
	private void initData(){
		TextView headerView = (TextView)LayoutInflater.from(this).inflate(R.layout.dice_rule_header, null);
		headerView.setText(diceRulePoint.getDetail());
		// Passing false makes the header unselectable; it still takes list position 0, so the rows
		// start at position 1.
		mListView.addHeaderView(headerView, null, false);
		adapter = new DiceRuleAdapter(this, diceRulePoint.getDiceRuleList());
		mListView.setAdapter(adapter);
	}
	
	/**
	 * The error view's retry: loads the rule again.
	 */
	public void onRefresh() {
		hiddenError();
		startLoad();
		doAsync(this, this);
	}
	
	/**
	 * The task run by doAsync; it sets the field so that onCallback's initData reads the loaded
	 * rule.
	 */
	public synchronized DicePointRule call() throws Exception {
		diceRulePoint = getHttpApi().getDicePointRule();
		return diceRulePoint;
	}

	public void onCallback(DicePointRule diceRulePoint) {
		stopLoad();
		initData();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header; position 3 maps to adapter item 2.
		if(position>0){
			Intent intent = new Intent(this,DetailActivity.class);
			DiceRule diceRule = (DiceRule)adapter.getItem(position-1);
			// The rule travels under the "ad" key, which DetailActivity checks with instanceof.
			// finish=true makes it return RESULT_OK instead of opening DiceActivity.
			intent.putExtra("ad", diceRule);
			intent.putExtra("diceRulePoint", diceRulePoint);
			intent.putExtra("finish", true);
			startActivityForResult(intent, 1000);
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes only after the detail page reports that start was pressed; backing out of the
		// detail page keeps this list open.
		if(requestCode == 1000 && resultCode == RESULT_OK){
			finish();
		}
	}

}
