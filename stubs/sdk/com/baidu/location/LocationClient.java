/*
 * Stand-in for the Baidu location SDK, which cannot be had here: the device's position is not
 * measured. The "device" is in the city named by the manifest meta-data BAIDU_LOCATION_CITY, at
 * the point BAIDU_LOCATION_X / BAIDU_LOCATION_Y (both optional). getLocation() answers the
 * registered ReceiveListener on the main looper with the JSON the SDK sends:
 * {"content":{"point":{"x":..,"y":..},"addr":{"city":..}}}.
 */
package com.baidu.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Kept as the SDK keeps it; the stand-in device does not move, so it is never called.
	private LocationChangedListener changedListener;
	private ReceiveListener receiveListener;
	private boolean started;

	public LocationClient(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void registerLocationListener(LocationChangedListener l) {
		changedListener = l;
	}

	public void registerReceiveListener(ReceiveListener l) {
		receiveListener = l;
	}

	public void start() {
		started = true;
	}

	/** Stops, drops both listeners and any answer not yet delivered; safe to call repeatedly. */
	public void stop() {
		started = false;
		changedListener = null;
		receiveListener = null;
		handler.removeCallbacksAndMessages(null);
	}

	/** Returns 0 when the request was accepted (started, with a ReceiveListener), else 1. */
	public int getLocation() {
		final ReceiveListener listener = receiveListener;
		if (!started || listener == null) {
			return 1;
		}
		final String data;
		try {
			data = locate();
		} catch (JSONException e) {
			Log.e(TAG, "cannot build the location", e);
			return 1;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onReceive(data);
			}
		});
		return 0;
	}

	private String locate() throws JSONException {
		Bundle settings = null;
		try {
			settings = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no application info", e);
		}
		JSONObject content = new JSONObject();
		if (settings != null && settings.get("BAIDU_LOCATION_X") != null
				&& settings.get("BAIDU_LOCATION_Y") != null) {
			JSONObject point = new JSONObject();
			point.put("x", String.valueOf(settings.get("BAIDU_LOCATION_X")));
			point.put("y", String.valueOf(settings.get("BAIDU_LOCATION_Y")));
			content.put("point", point);
		}
		if (settings != null && settings.get("BAIDU_LOCATION_CITY") != null) {
			JSONObject addr = new JSONObject();
			addr.put("city", String.valueOf(settings.get("BAIDU_LOCATION_CITY")));
			content.put("addr", addr);
		}
		return new JSONObject().put("content", content).toString();
	}
}
