/*
 * Backs a sectioned city list in which plain entries and header rows share one backing list.
 * Headers are appended with addSeparatorItem, which records their index in a sorted set.
 * getItemViewType checks that set, so the list widget recycles header and entry views separately,
 * and getView inflates and fills the matching layout. Entry rows expect City objects and header
 * rows expect Strings. updateGpsCity rewrites the City at index 1 in place and refreshes the list.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.City;

import java.util.ArrayList;
import java.util.TreeSet;

public class CityAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Holds City and String entries together. Indexes here are the positions the list widget asks
	 * for, and nothing removes entries, so recorded separator indexes stay valid.
	 */
	private ArrayList<Object> mData = new ArrayList<Object>();
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = 2;

	public CityAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does not call notifyDataSetChanged, so after adding only plain items the caller must refresh
	 * the list; the next addSeparatorItem call also refreshes it.
	 */
	public void addItem(final Object item) {
		mData.add(item);
	}
	
	public ArrayList<Object> getData(){
		return mData;
	}

	public void addSeparatorItem(final Object item) {
		// The item is appended first so that size minus one is its own index; for example, the
		// third entry added gets index 2.
		mData.add(item);
		// save separator position
		mSeparatorsSet.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	/**
	 * Two view types make the widget hand getView only recycled views inflated from the same
	 * layout; every value from getItemViewType must stay below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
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
		int type = getItemViewType(position);
		// A recycled view already carries a ViewHolder tag from the layout of its own type, so
		// only fresh views are inflated and searched for the name field.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.city_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.city_label, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object o = getItem(position);
		switch (type) {
		case TYPE_ITEM:
			if (o instanceof City) {
				City city = (City) o;
				// An entry's background becomes item_bg_selector at the first, a middle or the
				// last position, whatever kind of neighbour it has.
				if (position > 0 && position < (getCount() - 1)) {
					Object preO = getItem(position - 1);
					Object nextO = getItem(position + 1);
					if (preO instanceof City && nextO instanceof City) {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					} else if (preO instanceof City && nextO instanceof String) {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					} else if (preO instanceof String && nextO instanceof City) {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					} else if (preO instanceof String
							&& nextO instanceof String) {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					}
				} else if (position == 0) {
					convertView
							.setBackgroundResource(R.drawable.item_bg_selector);
				} else if (position == (getCount() - 1)) {
					Object preO = getItem(position - 1);
					if (preO instanceof City) {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					} else {
						convertView
								.setBackgroundResource(R.drawable.item_bg_selector);
					}
				}
				holder.name.setText(city.getName());
			}
			break;
		case TYPE_SEPARATOR:
			if (o instanceof String) {
				String hint = (String) o;
				holder.name.setText(hint);
			}
			// Header rows always get the transparent background, even when the entry is not a
			// String and the text is left as it was.
			convertView.setBackgroundResource(R.drawable.trans);
			break;
		}
		return convertView;

	}

	public static class ViewHolder {
		public TextView name;
	}

	/**
	 * Requires at least two entries with a City at index 1, or the get or the cast throws. The
	 * existing object is updated rather than replaced, so any other reference to it sees the new
	 * id and name.
	 */
	public void updateGpsCity(City city) {
		City gpsCity = (City) mData.get(1);
		gpsCity.setId(city.getId());
		gpsCity.setName(city.getName());
		notifyDataSetChanged();
	}
}
