/*
 * Wraps a focusable PopupWindow around an inflated list layout. Each added Category becomes a row
 * in the tracks container, with its own click handler holding the row's index. show measures the
 * content unbounded and drops it under the anchor. A row tap calls the listener and then dismisses
 * the popup. Items are only ever appended, so indices stay stable for the life of the object.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of categories shown under an anchor view. A tap reports the row's position and
 * Category to the listener, then closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, Category category);
	}

	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	private List<Category> mItems = new ArrayList<Category>();
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		mInflater = LayoutInflater.from(context);
		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside or the back key close the popup.
		mWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		// Focusable so the popup gets the back key; with outside touch enabled it also closes on a
		// tap elsewhere.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void addActionItem(List<Category> categories) {
		for (Category category : categories) {
			addActionItem(category);
		}
	}

	private void addActionItem(final Category category) {
		// The row index counts every category added so far across all calls, and is read before
		// the add.
		final int pos = mItems.size();
		mItems.add(category);
		// Inflated against mTrack without attaching, so the row's own layout attributes are
		// resolved; it is added below with explicit params.
		View item = mInflater.inflate(R.layout.action_item, mTrack, false);
		TextView text = (TextView) item.findViewById(R.id.action);
		text.setText(category.getName());
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, category);
				}
				// Dismisses even when no listener is set.
				dismiss();
			}
		});
		mTrack.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void show(View anchor) {
		// Measured unbounded since the popup has no size of its own before it is shown.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Centred under the anchor.
		int xoff = (anchor.getWidth() - mRootView.getMeasuredWidth()) / 2;
		mWindow.showAsDropDown(anchor, xoff, 0);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
