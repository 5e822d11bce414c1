/*
 * Starts the main service when a BOOT_COMPLETED broadcast arrives; for every other broadcast it
 * only logs the action it received.
 */
package com.igexin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.SdkLogger;

/**
 * 该Receiver作用是接收BOOT_COMPLETED广播消息，用于开机启动Service服务
 * 
 */
public class GexinSdkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SdkLogger.info(getClass().getSimpleName(), "Receiver:Action-> "
				+ intent.getAction());

		if ("android.intent.action.BOOT_COMPLETED".equals(intent
				.getAction())) {
			// 开机启动Service
			Intent i = new Intent(context.getApplicationContext(),
					GexinMainService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
			SdkLogger.error("GexinSdkReceiver",
					"GexinSdkReceiver received boot_completed");
		}

	}
}
