/*
 * Shows a list of dice rules, one row per rule, with the rule name and either a prize line with
 * its price or a points-reward line. The adapter keeps the caller's list rather than a copy, and
 * getView reuses row views through a ViewHolder tag.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.util.CommUtil;

import java.util.ArrayList;
import java.util.List;

public class DiceRuleAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DiceRule> mData = new ArrayList<DiceRule>();

	public DiceRuleAdapter(Context context, List<DiceRule> diceRuleList) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Replaces the empty list from the field initializer. addItem therefore appends to the
		// caller's list, and the caller's own changes show up on the next refresh.
		this.mData = diceRuleList;
	}

	/**
	 * No notifyDataSetChanged here, so the caller must refresh after adding.
	 */
	public void addItem(DiceRule item) {
		mData.add(item);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.dice_rule_item_txt, null);
			holder.ruleName = (TextView) convertView.findViewById(R.id.rule_name);
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			holder.itemValue = (TextView) convertView.findViewById(R.id.item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DiceRule rule = (DiceRule) getItem(position);
		// A rule with a non-empty item name shows its level, name and formatted price. Otherwise
		// the price is shown as a whole number of points, truncated by the int cast so that 50.9
		// becomes 50, and the value column is blanked so a recycled row loses its old price.
		if (rule.getItemName() != null && !rule.getItemName().equals("") ) {
			holder.itemName.setText(CommUtil.getLevel(rule.getLevel()) + " "
					+ rule.getItemName());
			holder.itemValue.setText(CommUtil.getPrice(rule.getPrice()));
		} else {
			holder.itemName.setText(CommUtil.getLevel(rule.getLevel())+" 奖励" + (int)rule.getPrice() + "积分");
			holder.itemValue.setText("");
		}
		holder.ruleName.setText(rule.getRuleName());
		return convertView;

	}
	
	public static class ViewHolder {
		public TextView ruleName;
		public TextView itemName;
		public TextView level;
		public TextView itemValue;
	}

}
