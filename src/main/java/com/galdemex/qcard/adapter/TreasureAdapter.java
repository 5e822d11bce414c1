/*
 * Builds the treasure list: an optional dice block followed by ads, each shown as an image row
 * with its point cost and as a text row. setData rebuilds everything and addAdData appends more
 * ads. Both record image-row indexes through addImageItem, so getItemViewType can tell the two row
 * kinds apart. getView inflates the layout for the row kind, then binds by the object's class, so
 * the same Ad appears once as an image and once as a title with a price.
 */
package com.galdemex.qcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.CommUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Mixed list of image rows (positions in mImagePositions) and text rows. Each Ad fills two
 * consecutive positions: an image row, then a text row with title and price.
 */
public class TreasureAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Object> mData = new ArrayList<Object>();
	/**
	 * Sorted set of indexes into mData that hold image rows. It stays valid only because it is
	 * cleared together with mData.
	 */
	private TreeSet<Integer> mImagePositions = new TreeSet<Integer>();

	public final static int TYPE_ITEM = 0;
	public final static int TYPE_IMAGE = 1;
	private static final int TYPE_MAX_COUNT = 2;

	public TreasureAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Adds a text row without refreshing; setData and addAdData call notifyDataSetChanged at their
	 * end.
	 */
	public void addItem(final Object item) {
		mData.add(item);
	}
	
	public ArrayList<Object> getData(){
		return mData;
	}

	/**
	 * Appends the item and marks its index as an image row. setData clears the marks with the list,
	 * so the indexes recorded here match the list as it grows.
	 */
	public void addImageItem(final Object item) {
		mData.add(item);
		// save image row position
		mImagePositions.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	public int getItemViewType(int position) {
		return mImagePositions.contains(position) ? TYPE_IMAGE : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	public int getCount() {
		return mData.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public void setData(List<Ad> data,DicePointRule dicePointRule) {
		mData.clear();
		mImagePositions.clear();
		
		// With a dice rule holding three rules and two ads, the image rows are at 0, 3 and 5, the
		// dice rule text rows at 1 and 2, and the ad text rows at 4 and 6. Only the first two
		// rules are shown.
		if(dicePointRule!=null){
			List<DiceRule> diceRuleList = dicePointRule.getDiceRuleList();
			addImageItem(dicePointRule);
			for(int i=0; i<diceRuleList.size() && i<2; i++){
				DiceRule diceRule = diceRuleList.get(i);
				// Copies the block's cost point onto each rule shown, which changes the DiceRule
				// objects held in the rule list itself.
				diceRule.setCostPoint(dicePointRule.getCostPoint());
				addItem(diceRule);
			}
		}
		
		for (Ad ad : data) {
			addImageItem(ad);
			addItem(ad);
		}
		notifyDataSetChanged();
	}

	public void addAdData(List<Ad> data) {
		for (Ad ad : data) {
			addImageItem(ad);
			addItem(ad);
		}
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.treasure_txt_item,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				break;
			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.treasure_img_item,
						null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.costPoint = (TextView) convertView
						.findViewById(R.id.cost_points);
				holder.bgLayout = convertView.findViewById(R.id.bg_layout);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object o = getItem(position);
		// Binding branches on the object's class. DicePointRule and DiceRule occur only in their
		// own row kind, while an Ad needs the row type to decide between image and text.
		if (o instanceof DicePointRule) {
			DicePointRule pointRule = (DicePointRule) o;
			// FIT_XY stretches the dice picture to fill the slot, while ad thumbnails use
			// FIT_CENTER. The scale type is set on every bind because a recycled image view may
			// still carry the other mode.
			holder.img.setScaleType(ScaleType.FIT_XY);
			ImageLoader.start(pointRule.getDicPicUrl(), holder.img);
			holder.bgLayout.setBackgroundResource(R.drawable.dice_item_bg_color);
			holder.costPoint.setText(""+pointRule.getCostPoint());
		} else if (o instanceof DiceRule) {
			DiceRule rule = (DiceRule) o;
			String levelStr = CommUtil.getLevel(rule.getLevel());
			// A rule without an item name shows a points reward, with the price truncated to an
			// int, and blanks the value column.
			if (rule.getItemName() != null && !rule.getItemName().equals("") ) {
				holder.name.setText( levelStr + " "
						+ rule.getItemName());
				holder.value.setText(CommUtil.getPrice(rule.getPrice()));
			} else {
				holder.name.setText( levelStr+" 奖励" + (int)rule.getPrice() + "积分");
				holder.value.setText("");
			}
		} else if (type == TYPE_IMAGE && o instanceof Ad) {
			Ad ad = (Ad) o;
			holder.costPoint.setText(""+ad.getCostPoint());
			holder.img.setScaleType(ScaleType.FIT_CENTER);
			ImageLoader.start(ad.getThumbImg(), holder.img);
			holder.bgLayout.setBackgroundResource(R.drawable.shot_item_bg_color);
		} else if (type == TYPE_ITEM && o instanceof Ad) {
			Ad ad = (Ad) o;
			holder.name.setText(ad.getTitle());
			
			// count1 holds the price in hundredths: 1205 gives v1 12 and v2 5, shown as "￥12.05",
			// while 1250 gives "￥12.50".
			int v1 = ad.getCount1()/100;
			int v2 = ad.getCount1()%100;
			if(v2 < 10){
				holder.value.setText("￥"+v1+".0"+v2);
			} else {
				holder.value.setText("￥"+v1+"."+v2);
			}
		}

		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView costPoint;
		ImageView img;
		View bgLayout;
		TextView value;
	}
}
