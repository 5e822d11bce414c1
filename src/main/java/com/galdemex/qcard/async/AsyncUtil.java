/*
 * Runs a Callable off the UI thread with an AsyncTask, can show a cancellable loading dialog
 * meanwhile, and passes the result to a Callback on the UI thread. The overloads all lead to the
 * six-argument doAsync, turning string resource IDs into text first. The task keeps the dialog,
 * any thrown exception and a cancel flag between its stages. If the dialog is cancelled the work
 * still finishes, but its result is dropped. Failures and rejected results are shown as a toast
 * instead of reaching the callback.
 */
package com.galdemex.qcard.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.ForgotPassword;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.error.QCardException;
import com.galdemex.qcard.util.NotificationUtil;
import com.galdemex.qcard.widget.QLoadingDialog;

public class AsyncUtil {

	/**
	 * This overload shows no dialog.
	 */
	public static <T extends BasicType> void doAsync(Context pContext, Callable<T> pCallable, Callback<T> pCallback) {
		doAsync(pContext, null, null, pCallable, pCallback, false);
	}

	public static <T extends BasicType> void doAsync(Context pContext, CharSequence pTitle, CharSequence pMessage, Callable<T> pCallable, Callback<T> pCallback) {
		doAsync(pContext, pTitle, pMessage, pCallable, pCallback, true);
	}

	public static <T extends BasicType> void doAsync(Context pContext, int pTitleResID, int pMessageResID, Callable<T> pCallable, Callback<T> pCallback) {
		doAsync(pContext, pContext.getString(pTitleResID), pContext.getString(pMessageResID), pCallable, pCallback, true);
	}

	public static <T extends BasicType> void doAsync(Context pContext, int pMessageResID, Callable<T> pCallable, Callback<T> pCallback) {
		doAsync(pContext, null, pContext.getString(pMessageResID), pCallable, pCallback, true);
	}

	public static <T extends BasicType> void doAsync(Context pContext, int pMessageResID, Callable<T> pCallable, Callback<T> pCallback, boolean isShowProgress) {
		doAsync(pContext, null, pContext.getString(pMessageResID), pCallable, pCallback, isShowProgress);
	}

	/**
	 * pTitle is accepted but not used; only the message reaches the dialog.
	 */
	public static <T extends BasicType> void doAsync(final Context pContext, CharSequence pTitle, final CharSequence pMessage, final Callable<T> pCallable, final Callback<T> pCallback, final boolean isShowProgress) {
		new AsyncTask<Void, Void, T>() {

			private QLoadingDialog mPD;

			private Exception mException;

			boolean isCancel = false;

			@Override
			protected void onPreExecute() {
				if (isShowProgress) {
					mPD = QLoadingDialog.createDialog(pContext);
					// Concatenating with "" turns any CharSequence into a String for the dialog.
					mPD.setMessage("" + pMessage);
					mPD.show();
					mPD.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface pDialogInterface) {
							// Cancelling only sets the flag; the background call keeps running and
							// onPostExecute checks the flag to skip all handling.
							isCancel = true;
							pDialogInterface.dismiss();
						}
					});
				}

				super.onPreExecute();
			}

			@Override
			protected T doInBackground(Void... params) {
				try {
					return pCallable.call();
				} catch (Exception pException) {
					// The exception is kept so that onPostExecute, which runs on the UI thread,
					// can report it; null is returned in its place.
					mException = pException;
				}
				return null;
			}

			protected void onPostExecute(T result) {
				if (mPD != null) {
					mPD.dismiss();
				}
				try {
					if (isCancel) {
						return;
					}
				} catch (Exception e) {
					Log.e("Error", e.toString());
				}
				if (mException == null) {
					// BasicUser, Group, ForgotPassword and an exact BasicType (not a subclass) are
					// passed on whatever their state; any other type must be non-null with
					// isState() true, so the callback never gets null.
					if (result instanceof BasicUser || (result != null && result.getClass() == BasicType.class) || result instanceof Group || result instanceof ForgotPassword) {
						pCallback.onCallback(result);
					} else if (result != null && result.isState()) {
						pCallback.onCallback(result);
					} else {
						// A null result or a false state of any other type becomes a generic
						// QCardException with code 1000 and an empty message.
						QCardException e = new QCardException(1000, "");
						NotificationUtil.ToastReason(pContext, e);
					}
				} else {
					// A thrown exception is toasted and the callback is not called.
					NotificationUtil.ToastReason(pContext, mException);
				}

				super.onPostExecute(result);
			};
		}.execute((Void[]) null);
	}

}
