/*
 * Logs the current user out. It unregisters push messages on the server in the background behind a
 * cancellable loading dialog, then clears the local session. The constructor reads the app id from
 * manifest meta-data, the current user's id and the stored client id, so a current user must exist
 * when it is built. Server errors are swallowed and give a null result; the local logout and
 * optional callback still run unless the dialog was cancelled.
 */
package com.galdemex.qcard.async;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.widget.QLoadingDialog;

public class LogoutTask extends AsyncTask<Void, Void, BasicType> {

	private Context mContext;
	private QLoadingDialog mPD;
	private boolean isCancel = false;
	private String appId;
	private String userId;
	private String clientId;
	private Callback callback;

	public LogoutTask(Context context, Callback pCallback) {
		mContext = context;
		// mContext must be set first because getAppId reads it.
		appId = getAppId();
		userId = QCardApplication.getInstance().getCurrentUser().getId();
		clientId = new Preference(context).getClientId();
		callback = pCallback;
	}

	@Override
	protected void onPreExecute() {
		mPD = QLoadingDialog.createDialog(mContext);
		mPD.setMessage(mContext.getString(R.string.logout_account_from_server));
		mPD.show();
		mPD.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface pDialogInterface) {
				isCancel = true;
				pDialogInterface.dismiss();
			}
		});

		super.onPreExecute();
	}

	@Override
	protected BasicType doInBackground(Void... params) {
		BasicType pResult = null;
		try {
			// Any exception is ignored, leaving pResult null.
			pResult = QCardHttpApi.getInstance().pushMessageLogout(clientId, appId, userId);
		} catch (Exception pException) {
		}
		return pResult;
	}

	protected void onPostExecute(BasicType result) {
		if (mPD != null) {
			mPD.dismiss();
		}
		try {
			// Cancelling the dialog skips the local logout and the callback, although the server
			// request was still made.
			if (!isCancel) {

				QCardApplication.getInstance().doLogout();
				// The callback is raw-typed and optional, and may receive null when the request
				// failed.
				if (callback != null) callback.onCallback(result);
			}
		} catch (Exception e) {
			Log.e("Error", e.toString());
		}

	}

	/**
	 * Reads "appid" from this package's manifest meta-data; returns null if there is no meta-data,
	 * no such key or the package lookup fails.
	 */
	private String getAppId() {
		String packageName = mContext.getPackageName();
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				return appInfo.metaData.getString("appid");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
