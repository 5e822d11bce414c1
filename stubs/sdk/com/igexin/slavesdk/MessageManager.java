/*
 * Stand-in for the Gexin (Getui) push SDK's entry point, which cannot be had here (nor its push
 * server): initialising sets where popup images are kept and starts the SDK's service,
 * GexinMainService, which hands the app its client id.
 */
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GexinMainService;

import java.io.File;

import unnamed.SdkConfig;

public class MessageManager {
	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SdkConfig.imageDir = new File(context.getFilesDir(), "gexin/images").getPath();
		context.startService(new Intent(context, GexinMainService.class));
	}
}
