/*
 * Clickable layout that shows either a centred progress spinner or a favourite image sized for the
 * screen width. A click flips the favourite flag, shows the spinner and reports the new state to
 * an OnFavoriteListener. The caller then calls favorite(), cancelFavorite() or loadFinish() to
 * replace the spinner with the image.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galdemex.qcard.R;

public class LoadingButton extends RelativeLayout implements View.OnClickListener {
	
	private ProgressBar mPD;
	private ImageView favoriteImg;
	private boolean favorite;
	private OnFavoriteListener listener;
	private Context mContext;
	
	public LoadingButton(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public LoadingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public LoadingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int width = 30;
		// Screens wider than 500 px get 45 px children and screens narrower than 400 px get 25 px;
		// for example, 480 px gives 30.
		if (screenWidth > 500) {
			width = 45;
		} else if (screenWidth < 400) {
			width = 25;
		}
		
		setClickable(true);
		setOnClickListener(this);
		setBackgroundResource(R.drawable.point_btn_selector);
		
		mPD = new ProgressBar(mContext);
		// One params object serves both children, so the spinner and the image share the same size
		// and centred position.
		LayoutParams params = new LayoutParams(width, width);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mPD, params);
		
		favoriteImg = new ImageView(mContext);
		favoriteImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		favoriteImg.setImageResource(R.drawable.favorite_img_selector);
		addView(favoriteImg, params);
		// The image starts hidden, so the spinner shows until one of the state methods is called.
		favoriteImg.setVisibility(View.GONE);
	}
	
	public void loadFinish() {
		favoriteImg.setVisibility(View.VISIBLE);
		mPD.setVisibility(View.GONE);
	}
	
	public void loading() {
		favoriteImg.setVisibility(View.GONE);
		mPD.setVisibility(View.VISIBLE);
	}
	
	public void favorite() {
		favoriteImg.setImageResource(R.drawable.has_favorite);
		favoriteImg.setVisibility(View.VISIBLE);
		mPD.setVisibility(View.GONE);
		favorite = true;
	}
	
	public void cancelFavorite() {
		favoriteImg.setImageResource(R.drawable.no_favorite);
		favoriteImg.setVisibility(View.VISIBLE);
		mPD.setVisibility(View.GONE);
		favorite = false;
	}
	
	@Override
	public void onClick(View v) {
		// Without a listener a click does nothing and the favourite flag stays unchanged.
		if(listener != null) {
			loading();
			// The flag is flipped before the callback, so the listener receives the state being
			// requested.
			favorite = !favorite;
			listener.favorite(favorite);
		}
	}
	
	public void setOnFavoriteListener(OnFavoriteListener l) {
		listener = l;
	}
	
	public interface OnFavoriteListener {
		public void favorite(boolean favorite);
	}
}
