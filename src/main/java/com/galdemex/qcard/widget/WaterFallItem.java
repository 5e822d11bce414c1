/*
 * Builds one card of a two-column image grid from an Ad. The card holds a picture sized to half
 * the screen width with its aspect ratio kept, an optional category icon over the picture's
 * top-right corner, a row with the favorite count on the left and category-dependent figures on
 * the right, and a title of up to two lines. init creates all views once; ImageLoader fetches the
 * picture only when the card is drawn. Row and column index, the handler and the stored sizes are
 * kept for the code that places the cards.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.util.Constants;

public class WaterFallItem extends LinearLayout implements View.OnClickListener{
	private Context context;
	private static final int PADDING = 5;
	private String name;
	private String picUrl;
	/**
	 * init overwrites this from the screen width, so 225 holds only until then.
	 */
	private int itemWidth=225;
	/**
	 * Picture height after scaling, set once in init.
	 */
	private int itemHeight;
	
	private Handler viewHandler;
	private int rowIndex;
	private int columnIndex;
	private ImageView imageView;
	private ImageView iconView;
	
	public WaterFallItem(Context context, AttributeSet attrs, Ad item) {
		super(context, attrs);
		this.context = context;
		init(item);
	}

	public WaterFallItem(Context context, Ad item) {
		super(context);
		this.context=context;
		init(item);
	}
	
	private void init(Ad item){
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.item_img_bg_selector);
		
		// Card width is half the screen minus three gaps of twice PADDING. A 720-pixel screen
		// gives (720-30)/2 = 345 with 10-pixel card padding; a 480-pixel screen gives 225 with
		// 5-pixel padding.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int left=PADDING;
		if(screenWidth > 700){
			setPadding(PADDING*2, PADDING*2, PADDING*2, PADDING*2);
			this.itemWidth=(screenWidth-PADDING*2*3)/2;
			left=PADDING*2;
		}else{
			itemWidth=(screenWidth-PADDING*2*3)/2;
			setPadding(PADDING, PADDING, PADDING, PADDING);
		}
		
		// Scales the ad's picture to the card width and keeps its ratio: a 450x600 picture on a
		// 225-wide card gives scale 0.5 and height 300.
		float scale=(float)itemWidth/(float)item.getPicWidth();
		int height = (int) (item.getPicHeight()*scale);
		itemHeight=height;
		
		RelativeLayout rlayout = new RelativeLayout(context);
		
		LinearLayout.LayoutParams params = new LayoutParams(itemWidth, height);
		addView(rlayout,params);
		
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.treasure_item_default_img);
		RelativeLayout.LayoutParams imageLayoutParam = new RelativeLayout.LayoutParams(itemWidth,height);
		rlayout.addView(imageView,imageLayoutParam);
		
		RelativeLayout.LayoutParams iconLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconView = new ImageView(context);
		// The icon is inset from the picture's right edge by the card padding, 5 or 10 pixels, and
		// the -3 top padding lifts it slightly.
		iconView.setPadding(0, -3, left, 0);
		rlayout.addView(iconView,iconLayoutParam);
		
		LinearLayout numLayout = new LinearLayout(context);
		LinearLayout.LayoutParams numLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		numLp.gravity=Gravity.CENTER_VERTICAL;
		numLp.setMargins(0, 10, 0, 5);
		addView(numLayout,numLp);
		
		TextView favoirteText = new TextView(context);
		favoirteText.setText(item.getFavoriteNum()+"");
		favoirteText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite_num, 0, 0, 0);
		favoirteText.setCompoundDrawablePadding(2);
		numLayout.addView(favoirteText);
		favoirteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		favoirteText.setTextColor(context.getResources().getColor(R.color.gray_2));
		
		LinearLayout num2Layout = new LinearLayout(context);
		LinearLayout.LayoutParams num2Lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The right-aligned inner row holds the two figure views, so they sit at the far end of
		// the line.
		num2Lp.gravity=Gravity.CENTER_VERTICAL|Gravity.RIGHT;
		numLayout.addView(num2Layout,num2Lp);
		num2Layout.setGravity(Gravity.RIGHT);
		
		TextView count0 = new TextView(context);
		count0.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		count0.setTextColor(context.getResources().getColor(R.color.gray_2));
		count0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		num2Layout.addView(count0);
		
		TextView count1 = new TextView(context);
		count1.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		count1.setTextColor(context.getResources().getColor(R.color.gray_2));
		count1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// This later call replaces the gray set above, so count1 shows in red.
		count1.setTextColor(Color.RED);
		num2Layout.addView(count1);
        

        // The category id, compared without case, decides which figures and icon show. An id that
        // matches no branch leaves both count views visible with no text and the icon with no
        // image.
        if(Constants.LOTTERY.equalsIgnoreCase(item.getCategoryId())) {
        	count0.setVisibility(View.GONE);
        	count1.setVisibility(View.VISIBLE);
        	iconView.setVisibility(GONE);
        	// setFlags replaces the paint's whole flag set; here it sets only anti-aliasing.
        	count0.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        	count1.setText("￥"+item.getCount1());
        } else if (Constants.FASHION.equalsIgnoreCase(item.getCategoryId())) {
        	count0.setVisibility(View.GONE);
        	count1.setVisibility(View.GONE);
        	iconView.setVisibility(VISIBLE);
        	iconView.setImageResource(R.drawable.fashion);
        } else if(Constants.DISCOUNT.equalsIgnoreCase(item.getCategoryId())){
        	count0.setVisibility(View.VISIBLE);
        	count1.setVisibility(View.VISIBLE);
        	// Strikes through the first figure, which shows beside count2 as the second figure.
        	count0.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        	// Counts are in hundredths: 1205 gives v1=12 and v2=5, shown as "￥12.05", while 1230
        	// shows as "￥12.30".
        	int v1=item.getCount1()/100; int v2 = item.getCount1()%100;
        	iconView.setVisibility(GONE);
        	if(v2<10) count0.setText("￥"+v1+".0"+v2);
        	else count0.setText("￥"+v1+"."+v2); 
        	v1=item.getCount2()/100; v2 = item.getCount2()%100;
        	if(v2<10) count1.setText("￥"+v1+".0"+v2);
        	else count1.setText("￥"+v1+"."+v2);
        	
        } else if (Constants.COUPON.equalsIgnoreCase(item.getCategoryId())) {
        	count0.setVisibility(View.GONE);
        	count1.setVisibility(View.VISIBLE);
        	count0.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        	iconView.setVisibility(VISIBLE);
            iconView.setImageResource(R.drawable.coupon);
        	// Coupons show the two counts as a plain ratio, such as 3/10, with no currency sign.
        	count1.setText(item.getCount1()+"/"+item.getCount2());
        } else if (Constants.GIFT.equalsIgnoreCase(item.getCategoryId())) {
        	count0.setVisibility(View.GONE);
        	count1.setVisibility(View.VISIBLE);
        	count0.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        	// Gift counts are shown as whole currency units, unlike the hundredths used for
        	// discount and treasure.
        	count1.setText("￥"+item.getCount1()+"/￥"+item.getCount2());
            iconView.setVisibility(GONE);
        } else if(Constants.TREASURE.equalsIgnoreCase(item.getCategoryId())) {
        	count0.setVisibility(View.GONE);
        	count1.setVisibility(View.VISIBLE);
        	count1.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        	int v1=item.getCount1()/100; int v2 = item.getCount1()%100;
        	iconView.setVisibility(GONE);
        	if(v2<10) count1.setText("￥"+v1+".0"+v2);
        	else count1.setText("￥"+v1+"."+v2); 
        }
        
        TextView descText = new TextView(context);
        descText.setMaxLines(2);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        descText.setText(item.getTitle());
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descText.setTextColor(Color.BLACK);
        addView(descText);
		
		// The URL is kept for onDraw rather than loaded here.
		picUrl = item.getThumbImg();
	}
	
	public void loadImage(String imageUrl) {
		ImageLoader.start(imageUrl, imageView);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		loadImage(picUrl);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Grid position and handler are only stored here; nothing in this class reads them.
	 */
	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public Handler getViewHandler() {
		return viewHandler;
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	/**
	 * Changing the width after init does not resize the views already built.
	 */
	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

}
