/*
 * Lists winners as single text lines, each with an icon for its game type. setData replaces the
 * rows and clearData empties them, and both notify the ListView so it redraws. Rows are recycled
 * without a holder, so each bind looks up its two views again.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Winner;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent winners, one line each as in the game screens' winner banner.
 */
public class WinnerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Winner> mData = new ArrayList<Winner>();

	public WinnerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Replaces the rows; null means none. */
	public void setData(List<Winner> data) {
		// The rows go into a fresh list that receives a copy of the data, so later changes to the
		// caller's list do not reach the rows.
		mData = new ArrayList<Winner>();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void clearData() {
		// Empties the current list in place; the next setData swaps in a new list anyway.
		mData.clear();
		notifyDataSetChanged();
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.winner_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.winner_text);
		ImageView typeIcon = (ImageView) convertView.findViewById(R.id.icon);
		Winner winner = mData.get(position);
		// The line is the winner's name, the delay, then the item name, joined by fixed connecting
		// words; a null part prints as "null".
		text.setText(winner.getSimpleName() + "在" + winner.getDelay() + "获得了" + winner.getItemName());
		// Type "D" is a dice winner; any other type is a slot winner.
		if ("D".equals(winner.getType())) {
			typeIcon.setImageResource(R.drawable.dice_icon);
		} else {
			typeIcon.setImageResource(R.drawable.shot_icon);
		}
		return convertView;
	}
}
