/*
 * Builds the app's custom modal dialogs. Each static factory creates a titleless Dialog with the
 * shared dialog style, inflates one of several layouts, fills in the message and button texts, and
 * wires the click handlers. It then returns the dialog without showing it, so the caller must call
 * show(). Every confirm button runs the caller's optional listener first and then dismisses, while
 * the close icon and most cancel buttons only dismiss. The factories share no state: each call
 * yields an independent dialog whose anonymous listeners capture that dialog and the passed
 * callbacks.
 */
package com.galdemex.qcard.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdemex.qcard.R;

public class DialogUtil {

	// 取消与确定button
	public static Dialog createDialogWithOneButton(Context context,
			String dialogContentTxt, int btnTxtId,
			final View.OnClickListener onClickListener,int gravity) {
		// Single-button message dialog. The text goes into dialog_content with the caller's
		// Gravity value, and btnTxtId is a string resource id for the confirm label; the confirm
		// view can be any View, since only a click listener is set on it.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);

		// 得到加载view
		View v = inflater.inflate(R.layout.q_dialog_with_one_button, null);
		// 主要是在对话框中添加自定义的布局

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Inflating with a null root drops the layout's own root params, so width is forced here
		// to fill the dialog window and height to wrap the content.
		dialog.setContentView(v, params);

		// Reads the window attributes and writes them back unchanged, so the window keeps whatever
		// the dialog style set.
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);

		TextView textView = (TextView) v.findViewById(R.id.dialog_content);
		textView.setText(dialogContentTxt);
		textView.setGravity(gravity);

		// These lookups go through the dialog, which finds the views only after setContentView; an
		// id missing from the layout gives null and a NullPointerException on the next call.
		View okBtn = dialog.findViewById(R.id.dialog_ok);
		TextView btnText = (TextView) dialog.findViewById(R.id.dialog_button_txt);
		btnText.setText(btnTxtId);
		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);

		// The caller's listener may be null. When present, it runs before dismiss and receives the
		// clicked confirm view.
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(onClickListener!=null){
				    onClickListener.onClick(v);
				}

				dialog.dismiss();
			}
		});

		// The close icon never invokes the caller's listener, so the caller gets no signal when
		// the user closes the dialog this way.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 dialog.dismiss();	
			}
		});
		return dialog;
	}
	
	// 取消与确定button
		public static Dialog createPointDialogWithOneButton(Context context,
				String dialogContentTxt1,String dialogContentTxt2, int btnTxtId,
				final View.OnClickListener onClickListener,int gravity) {
			// Same flow as the single-button dialog, but with two message lines that both get the
			// same gravity; dialog_content1 and dialog_content2 must both exist in this layout.
			final Dialog dialog = new Dialog(context, R.style.dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(context);
			// 得到加载view
			View v = inflater.inflate(R.layout.q_points_dialog_with_one_button, null);
			// 主要是在对话框中添加自定义的布局
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.setContentView(v, params);
			Window mwindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mwindow.getAttributes();
			mwindow.setAttributes(lp);		
			TextView textView1 = (TextView) v.findViewById(R.id.dialog_content1);
			textView1.setText(dialogContentTxt1);	
			textView1.setGravity(gravity);
			TextView textView2 = (TextView) v.findViewById(R.id.dialog_content2);
			textView2.setText(dialogContentTxt2);	
			textView2.setGravity(gravity);
			View okBtn = dialog.findViewById(R.id.dialog_ok);
			TextView btnText = (TextView) dialog.findViewById(R.id.dialog_button_txt);
			btnText.setText(btnTxtId);
			ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);
			// Confirm runs the optional callback and then dismisses; the close icon below only
			// dismisses.
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					if(onClickListener!=null){
					    onClickListener.onClick(v);
					}
					dialog.dismiss();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 dialog.dismiss();	
				}
			});
			return dialog;
		}
	
	// 取消与确定button
    public static Dialog createCannotHitDialogWithOneButton(Context context,
                String dialogContentTxt1, int btnTxtId,
                final View.OnClickListener onClickListener,int gravity) {
        // Variant with a single message line in its own layout. Apart from the layout and the view
        // id, it follows the same steps as the single-button dialog.
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // 得到加载view
        View v = inflater.inflate(R.layout.cannot_hit_dialog, null);
        // 主要是在对话框中添加自定义的布局
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(v, params);
        Window mwindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mwindow.getAttributes();
        mwindow.setAttributes(lp);		
        TextView textView1 = (TextView) v.findViewById(R.id.dialog_content1);
        textView1.setText(dialogContentTxt1);	
        textView1.setGravity(gravity);
        View okBtn = dialog.findViewById(R.id.dialog_ok);
        TextView btnText = (TextView) dialog.findViewById(R.id.dialog_button_txt);
        btnText.setText(btnTxtId);
        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {					
                if(onClickListener!=null){
                    onClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 dialog.dismiss();	
            }
        });
        return dialog;
    }


	/**
	 * Two-button dialog with one callback: only the confirm button reports back, while the cancel
	 * button and the close icon both just dismiss. cancelbtnTxtId and okbtnTxtId are string
	 * resource ids passed to Button.setText.
	 */
	public static Dialog createDialogWithTwoButton(Context context,
			String dialogContentTxt, int cancelbtnTxtId, int okbtnTxtId,
			final View.OnClickListener onClickListener,int gravity) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);

		// 得到加载view
		View v = inflater.inflate(R.layout.q_dialog_with_two_button, null);
		// 主要是在对话框中添加自定义的布局

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setContentView(v, params);

		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);

		TextView textView = (TextView) v.findViewById(R.id.dialog_content);
		textView.setGravity(gravity);
		textView.setText(dialogContentTxt);

		// Confirm and cancel are cast to Button here, so the two-button layout must declare them
		// as Buttons or the cast throws ClassCastException.
		Button okBtn = (Button) dialog.findViewById(R.id.dialog_ok);
		okBtn.setText(okbtnTxtId);

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancelBtn.setText(cancelbtnTxtId);

		ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);

		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(onClickListener!=null){
				    onClickListener.onClick(v);
				}

				dialog.dismiss();
			}
		});

		// Cancel gives the caller no callback in this overload; the overload taking
		// onCancelClickListener reports it.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		return dialog;

	}

	/**
	 * Overload that also reports cancel: the cancel button calls onCancelClickListener before
	 * dismissing. The close icon still only dismisses, so a caller sees neither callback when the
	 * dialog is closed that way.
	 */
	public static Dialog createDialogWithTwoButton(Context context,
			String dialogContentTxt, int cancelbtnTxtId, int okbtnTxtId,
			final View.OnClickListener onOkClickListener,
			final View.OnClickListener onCancelClickListener,int gravity) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);

		// 得到加载view
		View v = inflater.inflate(R.layout.q_dialog_with_two_button, null);
		// 主要是在对话框中添加自定义的布局

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setContentView(v, params);

		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);

		TextView textView = (TextView) v.findViewById(R.id.dialog_content);
		textView.setGravity(gravity);
		textView.setText(dialogContentTxt);

		Button okBtn = (Button) dialog.findViewById(R.id.dialog_ok);
		okBtn.setText(okbtnTxtId);

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancelBtn.setText(cancelbtnTxtId);

		ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);

		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (onOkClickListener != null) {
					onOkClickListener.onClick(v);
				}

				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (onCancelClickListener != null) {
					onCancelClickListener.onClick(v);
				}
				dialog.dismiss();

			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		return dialog;

	}

	/**
	 * Exit confirmation whose texts all come from exit_dialog. The first flag decides whether the
	 * add_shortcut check box is shown or removed from the layout.
	 */
	public static Dialog createExitDialog(Context context,
			final View.OnClickListener onOkClickListener, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener,boolean first) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);

		// 得到加载view
		View v = inflater.inflate(R.layout.exit_dialog, null);
		// 主要是在对话框中添加自定义的布局
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setContentView(v, params);

		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		mwindow.setAttributes(lp);
		Button okBtn = (Button) dialog.findViewById(R.id.dialog_ok);
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_cancel);
		ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.dialog_close);	
		CheckBox addShortcut = (CheckBox)dialog.findViewById(R.id.add_shortcut);
		// GONE rather than INVISIBLE, so the hidden check box takes up no space in the dialog.
		if(first){
			addShortcut.setVisibility(View.VISIBLE);
		}else{
			addShortcut.setVisibility(View.GONE);
		}
		
		// Only the confirm button forwards to the caller; cancel and close dismiss silently.
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (onOkClickListener != null) {
					onOkClickListener.onClick(v);
				}

				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// The check listener is attached whether or not the box is visible and may be null. A GONE
		// box receives no taps, so the listener only matters when first is true.
		addShortcut.setOnCheckedChangeListener(onCheckedChangeListener);
		
		return dialog;
	}

}
