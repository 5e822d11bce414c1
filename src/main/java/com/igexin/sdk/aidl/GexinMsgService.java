/*
 * Bound service whose onBind hands every client the same GexinMsgBinder built on this service. It
 * also keeps static state shared across the process. pushMessageMap holds push messages under
 * "msgid:groupid" keys and is read by the popup activity, and database is created on first use by
 * getIGexinMsg.
 */
package com.igexin.sdk.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.util.HashMap;

import unnamed.GexinMsgBinder;
import unnamed.GexinMsgInterface;
import unnamed.MessageDatabase;
import unnamed.SdkLogger;

/**
 * 消息处理的Service类
 * 
 */
public class GexinMsgService extends Service {

	/**
	 * 绑定Service时返回的Binder
	 */
	public GexinMsgInterface binder = new GexinMsgBinder(this);

	public static int count = 0;

	/**
	 * 存储推送消息
	 * Mapkey为“msgid:groupid”，Value为消息对象
	 */
	public static HashMap pushMessageMap = new HashMap();

	public static MessageDatabase database = null;
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 根据消息ID，获得数据库中保存的消息
	 * 
	 * @param cdid
	 *            不能为null
	 * @param cmsgid
	 *            消息ID
	 * @param context
	 *            Context
	 * @return byte[]
	 */
	public static byte[] getIGexinMsg(String cdid, String cmsgid,
			Context context) {
		// Returns null when either id is null or no row matches; otherwise it returns the msgextra
		// blob of the first row found for cmsgid. cdid only gates the lookup and appears in the
		// log.
		byte[] msgExtra = null;

		if (cdid != null && cmsgid != null) {
			SdkLogger.info("GexinMsgService", "appid=" + cdid + "   msgid="
					+ cmsgid);
			if (database == null) {
				database = new MessageDatabase(context);
			}
			
			Cursor cursor = database.query("table_message",
					new String[] { "key" }, new String[] { cmsgid }, null, null);
			cursor.moveToFirst(); //将光标移动到游标开头，指向第一行
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				msgExtra = cursor.getBlob(cursor
						.getColumnIndex("msgextra"));
				 
			}

			database.close();
			cursor.close();

		}
		return msgExtra;
	}
}
