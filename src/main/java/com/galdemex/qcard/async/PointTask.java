/*
 * Fetches the user's point balance as soon as it is constructed, through AsyncUtil with no dialog.
 * Accepted results update the application's stored points and are passed to the overridable
 * onPointCallback.
 */
package com.galdemex.qcard.async;

import android.app.Activity;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Points;
import com.galdemex.qcard.http.QCardHttpApi;

public class PointTask {

	public PointTask(Activity activity) {
		getPoints(activity);
	}
	
	public void getPoints(final Activity activity) {
		AsyncUtil.doAsync(activity, new Callable<Points>(){

			@Override
			public Points call() throws Exception {
				return QCardHttpApi.getInstance().getPoints();
			}},  new Callback<Points>(){

				@Override
				public void onCallback(Points pCallbackValue) {
					if (pCallbackValue.isState()) {
						// A negative balance is not stored in the application but is still passed
						// to onPointCallback.
						if (pCallbackValue.getPoint() >= 0) {
							QCardApplication.getInstance().setPoint(pCallbackValue.getPoint());
						}
						onPointCallback(pCallbackValue.getPoint());
					}
				}});
	}

	/**
	 * Empty by default; receives the balance the server returned.
	 */
	public void onPointCallback(int remainPoint) {

	}

}
