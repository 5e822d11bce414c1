/*
 * An InputFilter that keeps newlines out of an EditText and reports Enter to a callback, along
 * with the view given at construction.
 */
package com.galdemex.qcard.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

public class EditTextEnterFilter implements InputFilter {
	private EnterFilterCallback mCallback;
	private View view;

	/**
	 * This constructor and the String one leave the callback unset, so Enter is dropped silently.
	 */
	public EditTextEnterFilter(Context context) {

	}

	public EditTextEnterFilter(Context context, EnterFilterCallback callback, View v) {
		this.mCallback = callback;
		view = v;
	}

	public EditTextEnterFilter(Context context, String item) {

	
	}

	/**
	 * Any other input passes through as the source text, since dest.subSequence(dstart, dstart) is
	 * empty. A lone '\n' fires the callback if one was given and returns the replaced span of
	 * dest, so the text stays as it was.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		CharSequence outString = "";
		if (!source.equals("\n")) {
			outString = dest.subSequence(dstart, dstart) + source.toString();

		} else {
			if (mCallback != null) {
				mCallback.enterCallback(view);
			}
			
			// 换行不写入，保留被替换范围内的原有文本

			outString = dest.subSequence(dstart, dend);
		}
		return outString;

	}

	public interface EnterFilterCallback {
		public void enterCallback(View v);

	}

}
