/*
 * Feeds a banner-style image strip that seems endless by reporting a thousand times the real item
 * count and mapping each position back with a modulo. setData replaces the items, and getView
 * loads each item's display image and tags the view with its position. onClick reads that tag to
 * pick the item and opens the screen its URL prefix points to.
 */
package com.galdemex.qcard.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.HomeItem;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.ui.AdDetailActivity;
import com.galdemex.qcard.ui.DiceActivity;
import com.galdemex.qcard.ui.LotteryActivity;
import com.galdemex.qcard.ui.MainActivity;
import com.galdemex.qcard.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class HomeImageAdapter extends BaseAdapter implements OnClickListener {
	private Activity mContext;
    private LayoutInflater mInflater; 
    private List<HomeItem> mData = new ArrayList<HomeItem>();

    public HomeImageAdapter(Activity context, int textureRes) {
    	this.mContext = context;
    	mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // With 3 items the widget sees 3000 positions, each mapped back to an item by position
        // modulo 3.
        return mData.size() * 1000;
    }

    @Override
    public Object getItem(int position) {
        // Position 2504 with 3 items gives index 2. An empty list returns null instead of dividing
        // by zero.
        return mData.size()!=0 ? mData.get(position % mData.size()) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach it.
     */
    public void setData(List<HomeItem> data){
    	mData.clear();
    	mData.addAll(data);
    	notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
			convertView = mInflater.inflate(R.layout.home_item_header, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

        // The tag is rewritten on every bind, so a recycled view always reports the position it
        // currently shows when clicked.
        convertView.setTag(position);
        convertView.setOnClickListener(this);
        if(mData.size()!=0){
        	HomeItem homeItem = mData.get(position % mData.size());
        	ImageLoader.start(homeItem.getDisplayImg(), imageView);
        }
        return convertView;
    }

	@Override
	public void onClick(View v) {
		// Prefixes are tested in the order written and the first match wins. A null item, a null
		// URL or a URL matching no prefix does nothing.
		HomeItem homeItem = (HomeItem) getItem(((Integer) v.getTag()).intValue());
		if (homeItem != null && homeItem.getUrl()!=null) {
			String url = homeItem.getUrl();
			if (url.startsWith(Constants.WELFAREDETAIL_PAGE)) {
				String aid = homeItem.getId();
                if(aid!=null){
                	// Welfare ids starting with "T" open the lottery screen, and any other id
                	// opens the ad detail screen; a null id opens nothing.
                	if(aid.startsWith("T")){
                		mContext.startActivity(new Intent(mContext, LotteryActivity.class).putExtra("aid",homeItem.getId()));
                	}else{
                	mContext.startActivity(new Intent(mContext, AdDetailActivity.class).putExtra("aid",homeItem.getId()));
                	}
                }
			} else if (url.startsWith(Constants.DICEDETAIL_PAGE)) {
				mContext.startActivity(new Intent(mContext, DiceActivity.class));
			}else if (url.startsWith(Constants.TREASUREDETAIL_PAGE)){
				String aid = homeItem.getId();
                if(aid!=null){
                	mContext.startActivity(new Intent(mContext, LotteryActivity.class).putExtra("aid",homeItem.getId()));
                }
			}  else if( url.startsWith(Constants.TREASURELIST_PAGE) ){
				((MainActivity) mContext.getParent()).goTreasuerListPage();
			} else if( url.startsWith(Constants.ORDERLIST_PAGE) ){
				((MainActivity) mContext.getParent()).goOrderListPage();
			} else if( url.startsWith(Constants.WELFARELIST_PAGE) ){
				((MainActivity) mContext.getParent()).goWafareListPage();
			}
		}
	}
}
