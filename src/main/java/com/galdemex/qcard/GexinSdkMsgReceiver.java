/*
 * Receives Gexin push SDK broadcasts and branches on the action code in the extras. A payload is
 * parsed as a PushMsg: if the app is open, the message URL is stored on QCardApplication and
 * MainActivity is started, otherwise a notification opens WelcomeActivity with the URL as intent
 * data. A client id is stored in Preference and registered with the server in the background. A
 * status value (1 pending, 2 sent logged out, 3 sent logged in) decides whether it is sent again.
 */
package com.galdemex.qcard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.PushMsg;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.parser.PushMsgParser;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.ui.MainActivity;
import com.galdemex.qcard.ui.WelcomeActivity;
import com.galdemex.qcard.util.JsonUtil;
import com.galdemex.qcard.util.StringUtil;

public class GexinSdkMsgReceiver extends BroadcastReceiver {
	/**
	 * Static, so it is shared by every instance in the process; it serves as both notification id
	 * and PendingIntent request code.
	 */
	public static int ID = 0;

	/**
	 * Written by the background call and read in its callback, so the saved status matches the
	 * endpoint that was used.
	 */
	boolean login;

	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decodes with the platform default charset.
				String data = new String(payload);

				PushMsg message = null;
				// A parse failure is only logged; message stays null and nothing is shown.
				try {
					message = JsonUtil.consume(new PushMsgParser(), data);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (message != null && message.getContent() != null && !"".equals(message.getContent())) {

					Notification notification = new Notification();
					String tickerText = message.getContent();
					notification.icon = R.drawable.qcard_icon;
					notification.tickerText = tickerText + "";
					notification.flags = Notification.FLAG_AUTO_CANCEL;

					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
					notification.audioStreamType = Notification.STREAM_DEFAULT;

					Intent intentClick = new Intent(context, WelcomeActivity.class);
					if (StringUtil.isNotEmpty(message.getUrl())) {
						intentClick.setData(Uri.parse(message.getUrl()));
					}

					boolean isAppOpen = QCardApplication.getInstance().isAppOpen();
					// When the app is open, no notification is posted; FLAG_ACTIVITY_NEW_TASK is
					// needed because a receiver context is not an activity.
					if (isAppOpen) {
						QCardApplication.getInstance().setFromUrl(message.getUrl());
						context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						PendingIntent pi = PendingIntent.getActivity(context, ++ID, intentClick, PendingIntent.FLAG_ONE_SHOT);

						notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("Q卡").setContentText(tickerText + "").setContentIntent(pi).build();

						// The pre-increment above gives each notification and its one-shot tap its
						// own id, starting at 1 in each process, so earlier ones are not replaced.
						manager.notify(ID, notification);
					}
				}
			}
			break;
		case 10002:
			// 获取clientid
			String cid = bundle.getString("clientid");
			Preference prefrenence = new Preference(context);
			int status = new Preference(context).getClientIdStatus();
			String oldCid = prefrenence.getClientId();
			// Sends a non-empty id when it is new or not yet confirmed: the same id with status 1
			// from a failed send is sent again, while status 2 or 3 skips it.
			if (cid != null && !cid.equals("") && (!cid.equals(oldCid) || (status != 2 && status != 3))) {
				prefrenence.saveClientId(cid);
				// Status 1 marks a pending send; only a successful callback raises it to 2 or 3.
				prefrenence.saveClientIdStatus(1);
				String appId = getAppId(context);
				sendClientIdToServer(context, cid, appId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the appid meta-data entry of this package; returns null if there is no meta-data or
	 * the package is not found.
	 */
	private String getAppId(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		String appId = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				appId = appInfo.metaData.getString("appid");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appId;
	}

	/**
	 * 发送个站的服务器
	 * 
	 * @param context
	 * @param cid
	 * @param appId
	 */
	private void sendClientIdToServer(final Context context, final String cid, final String appId) {
		AsyncUtil.doAsync(context, new Callable<BasicType>() {

			public BasicType call() throws Exception {

				login = QCardApplication.getInstance().isLogin();
				BasicType basic = null;
				// Logged in with a known user, the login endpoint receives the user id; logged in
				// without a user returns an empty BasicType and makes no request.
				if (login) {
					BasicUser user = QCardApplication.getInstance().getCurrentUser();
					if (user != null) {
						String uId = user.getId();
						basic = QCardHttpApi.getInstance().pushMessageLogin(cid, appId, uId);
					} else {
						basic = new BasicType();
					}
				} else {
					basic = QCardHttpApi.getInstance().pushMessageReg(cid, appId);
				}
				return basic;
			};

		}, new Callback<BasicType>() {

			public void onCallback(BasicType basic) {
				// Status changes only on success, so a failed send keeps status 1 and the next
				// client-id broadcast tries again.
				if (basic.isState()) {
					Preference preference = new Preference(context);
					if (login) {
						preference.saveClientIdStatus(3);
					} else {
						preference.saveClientIdStatus(2);
					}
				}
			}

		});
	}

}
