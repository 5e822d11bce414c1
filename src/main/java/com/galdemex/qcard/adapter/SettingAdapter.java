/*
 * Builds a settings menu from Item entries added one by one and picks each row's layout from the
 * item's numeric type. getView inflates a new row on every call instead of reusing convertView. It
 * fills the label and, for some types, an icon.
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
import com.galdemex.qcard.domain.Item;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Item> mData = new ArrayList<Item>();

	public SettingAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does not refresh the list, so once the list is shown the caller must call
	 * notifyDataSetChanged after adding.
	 */
	public void addItem(final Item item) {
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
		// A new view is inflated on each call because the layout depends on the item type and
		// getViewTypeCount is not overridden, so a recycled view could come from a different
		// layout. The holder is never stored as a tag.
		ViewHolder holder = new ViewHolder();
		Item item = (Item) getItem(position);
		int type = item.getType();
		switch (type) {
		// Type 0 inflates a blank spacer row with no text and no selector background.
		case 0:
			convertView = mInflater.inflate(R.layout.item_blank, null);
			break;
		// Types 1, 2 and 3 share the text-only layout with the selector background. Types 4, 5 and
		// 8 add an icon, taking item.getIcon() as a drawable resource id.
		case 1:
			convertView = mInflater.inflate(R.layout.item_text, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		case 2:
			convertView = mInflater.inflate(R.layout.item_text, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		case 3:
			convertView = mInflater.inflate(R.layout.item_text, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		case 4:
			convertView = mInflater.inflate(R.layout.item_text_img, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.icon.setImageResource(item.getIcon());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		case 5:
			convertView = mInflater.inflate(R.layout.item_text_img, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.icon.setImageResource(item.getIcon());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		// Type 7 uses the logout layout and keeps that layout's own background.
		case 7:
			convertView = mInflater.inflate(R.layout.item_logout, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			break;
		case 8:
			convertView = mInflater.inflate(R.layout.item_text_img, null);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.label.setText(item.getLabel());
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.icon.setImageResource(item.getIcon());
			convertView.setBackgroundResource(R.drawable.item_bg_selector);
			break;
		}

		// A type with no case, such as 6, returns convertView as it was passed in, which is null
		// when the list has no view to recycle.
		return convertView;

	}

	public static class ViewHolder {
		public TextView name;
		public ImageView icon;
		public ImageView arrow;
		public TextView label;
	}
}
