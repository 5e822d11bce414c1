/*
 * Shows delivery addresses as rows of the address_item layout, in the order they were added.
 * addItem only appends and does not call notifyDataSetChanged, so the adapter must be filled
 * before the list uses it, or notified afterwards. getView reuses recycled rows through a
 * ViewHolder kept as the row's tag, so each row's views are looked up once.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Address;

import java.util.ArrayList;

/**
 * Delivery addresses of a single-choice list. The row's check mark follows the ListView's checked
 * state through the activated state its views inherit.
 */
public class AddressAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Address> mData = new ArrayList<Address>();

	public AddressAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Appends one address. */
	public void addItem(Address address) {
		mData.add(address);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The id is the row position; because rows are only ever appended, a row keeps its id for the
	 * adapter's life.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing the parent with attachToRoot false applies the layout's own size params
			// while leaving it to the ListView to attach the row.
			convertView = mInflater.inflate(R.layout.address_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.username);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.postCode = (TextView) convertView.findViewById(R.id.postCode);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Address address = mData.get(position);
		holder.name.setText(address.getReceiverName());
		holder.mobile.setText(address.getReceiverMobile());
		// The four parts are joined with no separator, and a null part is dropped instead of
		// printing "null": province "A", city null, area "C" and street "D" give "ACD".
		holder.content.setText(orEmpty(address.getProvinceName()) + orEmpty(address.getCityName())
				+ orEmpty(address.getAreaName()) + orEmpty(address.getAddress()));
		holder.postCode.setText(address.getPostCode());
		return convertView;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Caches the four TextViews of one inflated row so a recycled row is rebound without
	 * findViewById.
	 */
	private static class ViewHolder {
		TextView name;
		TextView mobile;
		TextView content;
		TextView postCode;
	}
}
