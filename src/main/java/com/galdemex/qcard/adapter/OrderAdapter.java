/*
 * Lists the user's orders with a title, a coloured status label and the creation time. setData
 * replaces the list, addData appends to it and clearData empties it, and each of them refreshes
 * the view. getView reuses rows through a ViewHolder tag and chooses the label from the order
 * status and from whether an address is set.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private List<MyAd> mData = new ArrayList<MyAd>();
	private QCardDBApi dbApi;
	private LayoutInflater inflater;
	private String discount;

	public OrderAdapter(Context context) {
		dbApi = QCardDBApi.getInstance(context);
		discount = context.getResources().getString(R.string.cate_d);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<MyAd> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Appends without clearing, so the positions of rows already shown stay the same.
	 */
	public void addData(List<MyAd> data) {
		mData.addAll(data);
		notifyDataSetChanged();
	}

	public void clearData() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.count0 = (TextView) convertView.findViewById(R.id.count0);
			holder.count1 = (TextView) convertView.findViewById(R.id.count1);
			holder.createTime = (TextView) convertView
					.findViewById(R.id.create_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position comes from the widget and is within getCount, so the cast and lookup match
		// the list filled by setData or addData.
		MyAd ad = (MyAd) getItem(position);
		holder.title.setText(ad.getTitle());
		String status = ad.getStatus();
		// The constants are the receivers, so a null status does not throw at these checks. Cancelled
		// orders show the red cancelled label in count0 and hide count1.
		if (Constants.ORDER_STATUS_CANCEL.equalsIgnoreCase(status)) {
			holder.count0.setTextColor(Color.RED);
			holder.count0.setVisibility(View.VISIBLE);
			holder.count1.setVisibility(View.GONE);
			holder.createTime.setVisibility(View.GONE);
			holder.count0.setText(R.string.has_cancel);
		} else {
			// Without an entity address, the red need-set-address label wins over every status
			// except cancelled. With an address, finished, pushed and paid show green and unpaid
			// shows red; status matching ignores case.
			boolean hasAddress = ad.isEntityAddress();
			if(hasAddress){
				if (Constants.ORDER_STATUS_FINISH.equalsIgnoreCase(status)) {
					holder.count0.setTextColor(Color.GREEN);
					holder.count0.setText(R.string.has_finish);
				} else if (Constants.ORDER_STATUS_PUSH.equalsIgnoreCase(status)) {
					holder.count0.setTextColor(Color.GREEN);
					holder.count0.setText(R.string.has_push);
				} else if (Constants.ORDER_STATUS_NOPAY.equalsIgnoreCase(status)) {
					holder.count0.setTextColor(Color.RED);
					holder.count0.setText(R.string.no_pay);
				} else if (Constants.ORDER_STATUS_PAY.equalsIgnoreCase(status)) {
					holder.count0.setTextColor(Color.GREEN);
					holder.count0.setText(R.string.has_pay);
				}
			}else{
				holder.count0.setTextColor(Color.RED);
				holder.count0.setText(R.string.need_set_address);
			}
		}
		holder.createTime.setVisibility(View.VISIBLE);
		// The creation time text is taken from getCreateTime as given, with no formatting here.
		holder.createTime.setText(ad.getCreateTime());

		return convertView;

	}

	/**
	 * Non-static holder stored as each row view's tag, so the four fields are looked up once per
	 * inflated view.
	 */
	class ViewHolder {
		TextView title;
		TextView count0;
		TextView count1;
		TextView createTime;
	}

}
