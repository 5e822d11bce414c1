/*
 * start binds a view to a URL in the main-thread map bound. It then either shows the cached bitmap
 * at once or queues a task on a three-thread pool. A task downloads and decodes on a worker
 * thread, stores a successful bitmap in the shared LRU cache, and posts the result to the main
 * thread. There the result is applied only if the view is still bound to the same URL. removeTask
 * empties the queue and unbinds the dropped views, so later calls to start can queue them again.
 */
package com.galdemex.qcard.droidfu.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads image URLs into ImageViews off the main thread, through a memory cache.
 * <p>
 * Each view remembers the URL it shows or waits for, so asking again for the same URL and view
 * does nothing (WaterFallItem asks on every draw), and a recycled row never gets an older row's
 * picture. Call start() and removeTask() on the main thread.
 */
public class ImageLoader implements Runnable {

	/**
	 * Core and maximum sizes are equal, and the queue is unbounded, so there are never more than
	 * three threads. Extra tasks wait in the queue, where removeTask can reach them.
	 */
	private static final int POOL_SIZE = 3;
	/**
	 * Holds at most 40 bitmaps. Putting the 41st evicts the least recently read or written entry.
	 */
	private static final int CACHE_SIZE = 40;
	// cached pictures are dropped this long after they were loaded
	private static final long EXPIRATION = 10 * 60 * 1000L;
	/**
	 * In milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Tied to the main looper, so results reach views on the UI thread no matter which thread
	 * first loads the class.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
			30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// Daemon threads, so queued downloads never keep the process alive.
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	// URL -> picture, least recently used first
	private static final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		// LinkedHashMap calls this after each put. Because the map was built in access order,
		// returning true drops the least recently used entry.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	// view -> the URL it shows or waits for (main thread only)
	private static final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();

	/**
	 * On completion, url and imageView together identify which binding to check. errorDrawable is
	 * used only when the load failed.
	 */
	private final String url;
	private final ImageView imageView;
	private final Drawable errorDrawable;

	/**
	 * Private, so tasks are created only by start.
	 */
	private ImageLoader(String url, ImageView imageView, Drawable errorDrawable) {
		this.url = url;
		this.imageView = imageView;
		this.errorDrawable = errorDrawable;
	}

	public static void start(String url, ImageView imageView) {
		// Passes no loading or error drawable, so the view is cleared while loading and left blank
		// if the load fails.
		start(url, imageView, null, null);
	}

	/**
	 * Shows url in imageView: at once when cached, else loading first and url (or error) later.
	 */
	public static void start(String url, ImageView imageView, Drawable loading, Drawable error) {
		// This returns without touching bound, so a task already queued for this view can still
		// deliver its picture.
		if (imageView == null || url == null || url.length() == 0) {
			return;
		}
		// The same URL is already shown or on its way. A repeated call, such as one on every
		// redraw, therefore queues nothing.
		if (url.equals(bound.get(imageView))) {
			return;
		}
		// Binding before loading means any in-flight result for an older URL now fails the check
		// in run's posted block and is ignored.
		bound.put(imageView, url);
		Bitmap bitmap = getCached(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Replaces the old picture immediately, so a recycled view never shows the previous row's
		// image while it waits.
		imageView.setImageDrawable(loading);
		// A task is queued even if another view is already loading the same URL. The later task
		// may then find the bitmap already cached.
		executor.execute(new ImageLoader(url, imageView, error));
	}

	/**
	 * Drops the downloads that have not started yet. Their views may ask again later.
	 */
	public static void removeTask() {
		List<Runnable> dropped = new ArrayList<Runnable>();
		// drainTo takes every task that has not started. Running tasks are unaffected and still
		// deliver.
		executor.getQueue().drainTo(dropped);
		for (Runnable r : dropped) {
			// The cast holds because start is the only place that queues work on this executor.
			ImageLoader task = (ImageLoader) r;
			// Unbinds only a view that still waits for this task's URL, so a view rebound to a
			// newer URL keeps its binding. Without this, a later start for the same URL would
			// return early and leave the loading drawable up.
			if (task.url.equals(bound.get(task.imageView))) {
				bound.remove(task.imageView);
			}
		}
		ELog.d("ImageLoader removed " + dropped.size() + " tasks");
	}

	private static Bitmap getCached(String url) {
		// Workers, the timer and the main thread all use the cache. In an access-ordered map, even
		// get reorders entries, so reads must lock too.
		synchronized (cache) {
			return cache.get(url);
		}
	}

	private static void putCached(final String url, Bitmap bitmap) {
		synchronized (cache) {
			cache.put(url, bitmap);
		}
		// Each put schedules its own removal of url after 600000 ms (10 * 60 * 1000).
		ExpirationTimer.instance.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (cache) {
					cache.remove(url);
				}
			}
		}, EXPIRATION);
	}

	@Override
	public void run() {
		// Checks the cache again, because another task may have loaded this URL after this one was
		// queued.
		Bitmap bitmap = getCached(url);
		if (bitmap == null) {
			// An exception from download or decoding is logged and leaves bitmap null, which leads
			// to the error path below.
			try {
				byte[] data = download(url);
				bitmap = Drawables.bytes2Bitmap(data);
			} catch (Exception e) {
				ELog.d("image download failed: " + url + " " + e);
			}
			// Only successes are cached, so a later task for a failed URL downloads it again.
			if (bitmap != null) {
				putCached(url, bitmap);
			}
		}
		final Bitmap result = bitmap;
		// Views and bound are touched only on the main thread, so the result is handed over
		// through the main-looper handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// the view may have been given another URL meanwhile
				if (!url.equals(bound.get(imageView))) {
					return;
				}
				// On failure with no error drawable, the loading drawable set by start stays.
				if (result != null) {
					imageView.setImageBitmap(result);
				} else if (errorDrawable != null) {
					imageView.setImageDrawable(errorDrawable);
				}
			}
		});
	}

	/**
	 * Reads the whole body into memory in 8192-byte chunks. An error response makes getInputStream
	 * throw, and run catches it.
	 */
	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs on both success and failure, releasing the connection.
			conn.disconnect();
		}
	}
}
