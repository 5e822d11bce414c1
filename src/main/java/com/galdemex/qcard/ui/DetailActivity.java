/*
 * Shows one prize from the "ad" intent extra, which may be an Ad or a DiceRule, filling the image,
 * name, description, value and per-play cost views. The start button opens LotteryActivity with
 * the Ad. For a dice rule it either opens DiceActivity with the "diceRulePoint" extra or, when the
 * "finish" extra is true, sets RESULT_OK. In every case the page then finishes.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.CommUtil;

import java.io.Serializable;

/**
 * 详细页
 */
public class DetailActivity extends BaseActivity{
	private ImageView imgView;// 奖品图片
	private TextView valText;// 奖品价值
	private TextView usePointText;
	private TextView nameText;// 奖品名称
	private TextView descText;// 奖品描述
	private View startView;// 开始抽奖按钮
	private Ad ad;// 奖品
	/**
	 * Set by initData from the runtime type of the extra; onClick reads it to choose the next
	 * screen.
	 */
	private boolean isDice = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		customBackTitleBar(R.string.treasure);
		initView();
		initData();
		
	}
	
	private void initView(){
		isDice = false;
		startView = findViewById(R.id.start_game);
		imgView = (ImageView) findViewById(R.id.img);
		valText = (TextView) findViewById(R.id.value);
		usePointText = (TextView)findViewById(R.id.use_points);
		nameText = (TextView) findViewById(R.id.name);
		descText = (TextView) findViewById(R.id.desc);
		startView.setOnClickListener(this);
	}
	
	private void initData(){
		// If the extra is neither type, the views keep their layout contents and ad stays null.
		Serializable obj = getIntent().getSerializableExtra("ad");
		if(obj instanceof Ad){
			isDice = false;
			ad = (Ad)obj;
			ImageLoader.start(ad.getImg(), imgView);
			nameText.setText(ad.getTitle());
			descText.setText(ad.getDesc());
			valText.setText(CommUtil.getPrice(ad.getCount1()));
			usePointText.setText(ad.getCostPoint() + " / 次");
		}else if(obj instanceof DiceRule){
			isDice = true;
			DiceRule diceRule = (DiceRule)obj;
			ImageLoader.start(diceRule.getItemPicUrl(), imgView);
			descText.setText(diceRule.getDesc());
			// With no item name the prize is shown as points; the int cast truncates, so a price
			// of 50.7 is shown as 50.
			if(isEmpty(diceRule.getItemName())){
				nameText.setText("奖励" + (int)diceRule.getPrice() + "积分");
				valText.setText((int)diceRule.getPrice() +"积分");
			}else{
				nameText.setText(diceRule.getItemName());
				valText.setText(CommUtil.getPrice(diceRule.getPrice()));
			}
			usePointText.setText(diceRule.getCostPoint() + " / 次");
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.start_game:
				if(isDice){//骰子游戏
					// DiceRuleActivity passes finish=true and starts this page for result, then
					// closes itself on RESULT_OK, so no second dice screen is opened.
					if(!getIntent().getBooleanExtra("finish", false)){
						Intent intent = new Intent(this, DiceActivity.class);
						intent.putExtra("diceRulePoint",getIntent().getSerializableExtra("diceRulePoint"));
						startActivity(intent);
					}else{
						setResult(RESULT_OK);
					}
				}else{
					startActivity(
							new Intent(this, LotteryActivity.class).putExtra("ad", ad));
				}
				// Reached by both branches, so the detail page never stays behind the next screen.
				finish();
				break;
		}
	}
	
}
