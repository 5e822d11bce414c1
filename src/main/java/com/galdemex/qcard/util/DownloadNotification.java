/*
 * Shows a single status-bar notification with a custom progress layout for an APK download, then
 * swaps it for a tap-to-install notification when the download is done. Every update posts under
 * the same id, so each notify replaces the previous one rather than stacking. The RemoteViews
 * built in the constructor is shared by the progress and finish notifications, so text and bar
 * values set earlier carry over. Callers begin with startDownloadProgress, feed percentages to
 * updateDownloadProgress, and end with finishDownload on the saved file.
 */
package com.galdemex.qcard.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdemex.qcard.R;

import java.io.File;

public class DownloadNotification implements PendingIntent.OnFinished {

	private final String DOWNLOAD_START_APK_TITLE = "开始下载最新版本";
	private final String DOWNLOAD_FINISH_APK_TITLE = "下载完成";

	private final String tag = DownloadNotification.class.getSimpleName();

	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private RemoteViews remoteViews;

	private Context context;

	/**
	 * One fixed id is shared by notify and cancel, so everything this class posts overwrites the
	 * same entry.
	 */
	private int DOWNLOAD_NOTIFICATION_ID = 23;

	/**
	 * Builds the notification, a tap intent that names no component or action, and the custom
	 * view, then attaches the intent and view to the notification; all of these must exist before
	 * the first notify.
	 */
	public DownloadNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = initNotification();
		pendingIntent = initPendingIntent();
		remoteViews = initRemoteViews();
		notification.contentView = remoteViews;
		notification.contentIntent = pendingIntent;
	}

	public void startDownloadProgress() {
		setProgress(0);
		startNotification();
	}

	/**
	 * progress is a percentage from 0 to 100, matching the bar's maximum of 100; each call reposts
	 * the whole notification.
	 */
	public void updateDownloadProgress(int progress) {
		setProgress(progress);
		startNotification();
	}

	public void finishDownload(File apkFile) {
		// A new notification object gets the finish title and auto-cancel but reuses the existing
		// RemoteViews; tapping it opens the installer for apkFile.
		notification = initFinishNotification();
		notification.contentView = remoteViews;
		notification.contentIntent = initInstallPendingIntent(apkFile);
		setDownloadProgressFinish();
		startNotification();
	}

	private Notification initNotification() {
		return initNotificationWithTitle(DOWNLOAD_START_APK_TITLE);
	}

	private Notification initFinishNotification() {
		Notification notification = initNotificationWithTitle(DOWNLOAD_FINISH_APK_TITLE);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	private Notification initNotificationWithTitle(String title) {
		int icon = R.drawable.qcard_icon;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);
		return notification;
	}

	private PendingIntent initPendingIntent() {
		Intent notificationIntent = new Intent();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		return pendingIntent;
	}

	private RemoteViews initRemoteViews() {
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_download);
		contentView
				.setTextViewText(R.id.notificationTitle, DOWNLOAD_START_APK_TITLE);
		return contentView;
	}

	/**
	 * Writes both the percent text and the determinate bar. RemoteViews only records these calls,
	 * and they reach the screen on the next notify.
	 */
	private void setProgress(int progress) {
		remoteViews.setTextViewText(R.id.notificationPercent, String.valueOf(progress) + "%");
		remoteViews.setProgressBar(R.id.notificationProgress, 100, progress,
				false);
	}

	private void setDownloadProgressFinish() {
		remoteViews.setTextViewText(R.id.notificationTitle, DOWNLOAD_FINISH_APK_TITLE);
		setProgress(100);
	}

	private PendingIntent initInstallPendingIntent(File apkFile) {
		Intent installIntent = new Intent();
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setAction(Intent.ACTION_VIEW);
		String type = CommUtil.getMIMEType(apkFile);
		installIntent.setDataAndType(Uri.fromFile(apkFile), type);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				installIntent, 0);
		return pendingIntent;
	}

	private void startNotification() {
		notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
	}

	/**
	 * When invoked, logs the result code and removes the download notification.
	 */
	public void onSendFinished(PendingIntent pendingIntent, Intent intent,
			int resultCode, String resultData, Bundle resultExtras) {
		Log.d(tag, "resultCode:" + resultCode);
		notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
	}

}
