/*
 * Shows home items in one of two row layouts, chosen per item by whether it has a display image.
 * The adapter keeps its own copy of the rows, which setData replaces as a whole. getItemViewType
 * picks the layout and getViewTypeCount reports two kinds, so the ListView only hands getView a
 * recycled row of the same kind. getView relies on that when it reuses convertView without
 * checking which layout it holds. Image rows take a fixed height given to the constructor and load
 * their picture through ImageLoader.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.HomeItem;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Home list below the banner. An item with a display image shows as a picture row of the given
 * height with its title across the foot; one without shows its title and description.
 */
public class HomeAdapter extends BaseAdapter {
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1, here 0 and 1.
	 */
	private static final int TYPE_IMG = 0;
	private static final int TYPE_TXT = 1;

	private LayoutInflater mInflater;
	/**
	 * Pixel height given to the ImageView of each image row, set once when that row is inflated.
	 */
	private int mImageHeight;
	private List<HomeItem> mData = new ArrayList<HomeItem>();

	public HomeAdapter(Context context, int imageHeight) {
		mInflater = LayoutInflater.from(context);
		mImageHeight = imageHeight;
	}

	/**
	 * Replaces the rows with data (a copy is kept, as callers pass sub-lists).
	 */
	public void setData(List<HomeItem> data) {
		// The old rows are dropped first, so a null argument leaves the list empty.
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		// Makes the ListView ask again for the count and rebind its visible rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns null for a position outside the rows (e.g. the list's header or footer).
	 */
	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mData.size()) {
			return null;
		}
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return: TYPE_IMG and
		// TYPE_TXT.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A null or empty display image gives a text row; any other value gives an image row.
		return TextUtils.isEmpty(mData.get(position).getDisplayImg()) ? TYPE_TXT : TYPE_IMG;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeItem item = mData.get(position);
		if (getItemViewType(position) == TYPE_IMG) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.home_item_img, parent, false);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				// The height is only set on a fresh row; a recycled image row already carries it,
				// because mImageHeight never changes.
				image.getLayoutParams().height = mImageHeight;
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			// A new load is started on every bind, so a recycled row is given the image of its new
			// item.
			ImageLoader.start(item.getDisplayImg(), image);
			((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.home_item_txt, parent, false);
			}
			((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.desc)).setText(item.getDesc());
		}
		return convertView;
	}
}
