/*
 * Stand-in for the Gexin (Getui) push SDK's main service, which cannot be had here: the push
 * server is not rebuilt, so no message arrives through it. On start it gives this device a client
 * id (made once, then kept) and delivers it to the app as the SDK does: a broadcast
 * "com.igexin.sdk.action.<PUSH_APPID meta-data>" with int "action" 10002 and "clientid".
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

import unnamed.SdkLogger;

public class GexinMainService extends Service {
	private static final String TAG = "GexinMainService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String appId = null;
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.get("PUSH_APPID") != null) {
				appId = String.valueOf(metaData.get("PUSH_APPID"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			SdkLogger.error(TAG, e.toString());
		}
		if (appId == null) {
			SdkLogger.error(TAG, "no PUSH_APPID meta-data");
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		SharedPreferences prefs = getSharedPreferences("gexin_sdk", MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		SdkLogger.info(TAG, "clientid " + clientId);
		sendBroadcast(new Intent("com.igexin.sdk.action." + appId).setPackage(getPackageName())
				.putExtra("action", 10002).putExtra("clientid", clientId));
		return START_NOT_STICKY;
	}
}
