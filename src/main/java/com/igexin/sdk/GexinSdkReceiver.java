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
	public void onReceive(Context paramContext, Intent paramIntent) {
		SdkLogger.info(getClass().getSimpleName(), "Receiver:Action-> "
				+ paramIntent.getAction());

		if ("android.intent.action.BOOT_COMPLETED".equals(paramIntent
				.getAction())) {
			// 开机启动Service
			Intent i = new Intent(paramContext.getApplicationContext(),
					GexinMainService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			paramContext.startService(i);
			SdkLogger.error("GexinSdkReceiver",
					"GexinSdkReceiver received boot_completed");
		}

	}
}
