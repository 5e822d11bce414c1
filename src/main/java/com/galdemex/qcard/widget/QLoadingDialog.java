/*
 * createDialog builds the dialog with its own style and layout, centred and not closed by an
 * outside touch. setMessage then fills that layout's text view, and the spinner animation starts
 * each time the window gains focus. Both look their views up by id, so with the bare constructors
 * and no content view set they find nothing and do nothing. setMessage returns the dialog so calls
 * can be chained.
 */
package com.galdemex.qcard.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.R;

/**
 * Small centred progress dialog: a spinning image above a message. It stays cancelable by the
 * back key, since callers rely on their OnCancelListener.
 */
public class QLoadingDialog extends Dialog {

	public QLoadingDialog(Context context) {
		super(context);
	}

	public QLoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static QLoadingDialog createDialog(Context context) {
		QLoadingDialog dialog = new QLoadingDialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.q_loading_dialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Only outside touches are blocked; the back key can still cancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ImageView imageView = (ImageView) findViewById(R.id.q_loading_dialog);
		if (imageView != null && hasFocus) {
			// Reloaded on each focus gain, so the spin restarts whenever the dialog comes back to
			// the front.
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.q_loading);
			imageView.startAnimation(animation);
		}
	}

	public QLoadingDialog setMessage(String message) {
		TextView text = (TextView) findViewById(R.id.loading_text);
		if (text != null) {
			text.setText(message);
		}
		return this;
	}
}
