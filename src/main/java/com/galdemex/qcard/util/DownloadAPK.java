/*
 * Downloads an APK from a fixed URL on a background AsyncTask, writing it to a temp file while
 * DownloadNotification shows progress, and then launches the installer on it. start() deletes the
 * previous download, whose path is kept in Preference, before each new run. The task records the
 * new temp file's path there as soon as the file is created. On any failure the task ends quietly,
 * with no final notification and no install.
 */
package com.galdemex.qcard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.galdemex.qcard.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAPK {

	private Context context;
	private DownloadNewAPKTask task;
	private final String downloadUrl;

	public DownloadAPK(Context context, String downloadUrl) {
		this.context = context;
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Takes the text between the last '/' and the last '.', so 'a/b/app.apk' gives 'app'. If no
	 * dot follows the slash, as in 'a.b/app', it takes the rest of the string. The result becomes
	 * the temp-file prefix, which File.createTempFile requires to be at least three characters.
	 */
	public String getDownloadApkFileName(String downloadUrl) {
		int start = downloadUrl.lastIndexOf("/") + 1, end = downloadUrl.lastIndexOf(".");
		String downloadApkFileName = downloadUrl.substring(start, end > start ? end : downloadUrl.length());
		return downloadApkFileName;
	}

	/**
	 * Removes the file recorded by the previous run; a null or empty stored path is ignored.
	 */
	public void delApkDownloadTempFile() {
		Preference preference = new Preference(context);
		String downLastestApkFilePath = preference.getDownloadApkFile();
		if (downLastestApkFilePath != null && !"".equals(downLastestApkFilePath)) {
			File myFile = new File(downLastestApkFilePath);
			if (myFile.exists()) {
				myFile.delete();
			}
		}
	}

	public void start() {
		// A running task is left alone, so repeated calls don't start parallel downloads. A
		// finished task is replaced, because an AsyncTask instance can execute only once.
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
			delApkDownloadTempFile();
			task = new DownloadNewAPKTask();
			task.execute();
		}
	}

	private class DownloadNewAPKTask extends AsyncTask<Void, Void, Void> {
		private File downApkFile = null;
		private DownloadNotification downloadNotification = new DownloadNotification(
				context);

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL(downloadUrl);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				// This is -1 when the server sends no length; progress then stays at 0 after the
				// first 1% update.
				int fileSize = conn.getContentLength();

				if (is == null) {
					throw new RuntimeException("stream is null");
				}

				int downLoadFileSize = 0;
				int downloadCount = 0;
				File myTempFile = File.createTempFile(
						getDownloadApkFileName(downloadUrl), ".apk");
				Preference preference = new Preference(context);
				// The path is stored before any bytes are written, so the next start() can delete
				// the file even if this download fails midway.
				preference.setDownloadApkFile(myTempFile.getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(myTempFile);
				byte buf[] = new byte[4096];

				downloadNotification.startDownloadProgress();
				do {
					int len = is.read(buf);
					// 下载完成
					if (len <= 0) {
						break;
					} else {
						downLoadFileSize += len;
						fos.write(buf, 0, len);
						if (downloadCount == 0) {
							downloadNotification.updateDownloadProgress(1);
						}
						// The multiplication is done in long to avoid int overflow on large files;
						// for example, 1200 of 10000 bytes gives 12.
						int result = fileSize > 0 ? (int) (downLoadFileSize * 100L / fileSize) : 0;

						// Throttles the notifications: downloadCount climbs 5 per update. With
						// result 12 and count 0, the count becomes 5 and 12 is shown; the next
						// update then needs a result above 10.
						if (result - 5 > downloadCount) {
							downloadCount += 5;
							downloadNotification.updateDownloadProgress(result);
						}
					}
				} while (true);
				try {
					is.close();
					fos.close();
				} catch (Exception ex) {
				}
				// 下载完成，待通知安装
				downApkFile = myTempFile;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any exception in doInBackground leaves downApkFile null, so nothing is shown or
			// installed.
			if (downApkFile != null) {
				downloadNotification.finishDownload(downApkFile);
				installApk();
			}
		}

		/**
		 * ACTION_VIEW on a file Uri, with the MIME type taken from CommUtil. NEW_TASK is required
		 * because the stored context may not be an Activity.
		 */
		private void installApk() {
			Intent installIntent = new Intent();
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setAction(Intent.ACTION_VIEW);
			String type = CommUtil.getMIMEType(downApkFile);
			installIntent.setDataAndType(Uri.fromFile(downApkFile), type);
			context.startActivity(installIntent);
		}

	}

}
