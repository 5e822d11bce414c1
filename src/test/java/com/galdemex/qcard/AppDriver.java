/*
 * Static helpers that drive the app in Robolectric tests. They start or replace the local server,
 * keeping the running one in system properties so every sandbox can reach it. They register and
 * log in users through the app's own HTTP API and record the session in the application object and
 * the database. They start screens and follow the screen each one opens. They pump the main looper
 * and wait for background threads, and they save screenshots. waitFor is the loop that quiet,
 * settle and follow are built on, so its timing governs all of them.
 */
package com.galdemex.qcard;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowView;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.droidfu.imageloader.ImageLoader;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/**
 * Drives the app under Robolectric the way a user and Android would: starts screens, lets their
 * background work and posted messages run, follows the screen each one opens, takes screenshots.
 */
public final class AppDriver {
	/**
	 * freshServer binds this port and serverRunning probes it, so tests only reach the server if
	 * the app's API address points here.
	 */
	public static final int PORT = 18080;
	// Each Robolectric sandbox loads its own copy of these classes, so the running server is kept
	// where every sandbox sees it.
	private static final String SERVER_KEY = "qcard.test.server";

	private AppDriver() {
	}

	/** A fresh replacement server (new state) on the port the manifest names. */
	public static QCardServer freshServer() throws IOException {
		// The stored server may come from another sandbox's class loader, so it cannot be cast to
		// this sandbox's QCardServer and stop is called reflectively; stopping it first frees the
		// port before start binds it again.
		Object old = System.getProperties().get(SERVER_KEY);
		if (old != null) {
			try {
				old.getClass().getMethod("stop").invoke(old);
			} catch (ReflectiveOperationException e) {
				// Reflection failures are wrapped so that callers only ever handle IOException.
				throw new IOException(e);
			}
		}
		QCardServer server = QCardServer.start(PORT);
		// The new server is recorded only after it started, so the next freshServer call, from any
		// sandbox, stops this one.
		System.getProperties().put(SERVER_KEY, server);
		return server;
	}

	/** Starts the server only when nothing listens on the port yet. */
	public static void serverRunning() throws IOException {
		// A successful connect means something already listens; any listener counts, and
		// try-with-resources closes the probe at once.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return;
		} catch (IOException notRunning) {
			// A refused connection starts a server; freshServer also stops any server still
			// recorded.
			freshServer();
		}
	}

	/** Registers PHONE (password "secret1") on the server and keeps its login as LoginTask does. */
	public static User loggedIn(QCardServer server, String phone) throws Exception {
		QCardHttpApi api = QCardHttpApi.getInstance();
		api.getVerificationCode(phone);
		// The username is "u" plus the phone from index 7 on, so "13800000011" gives "u0011"; a
		// phone shorter than 7 characters throws. lastCode only has a value because
		// getVerificationCode ran first.
		api.registerPhone(phone, "secret1", "u" + phone.substring(7), server.lastCode(phone));
		return logIn(phone);
	}

	/** Logs a registered USERNAME (password "secret1") in and keeps its login as LoginTask does. */
	public static User logIn(String username) throws Exception {
		// The reply is given the username and password so that the user row saved below holds the
		// credentials a later start logs in with.
		User user = QCardHttpApi.getInstance().login(username, "secret1", null);
		user.setUsername(username);
		user.setPassword("secret1");
		QCardApplication app = QCardApplication.getInstance();
		// The token, the user and the login flag go on the shared application, then the same user
		// is written as the stored row.
		app.setToken(user.getAccessToken());
		app.setUser(user);
		app.setLogin(true);
		QCardDBApi.getInstance(app).saveUser(user);
		return user;
	}

	/**
	 * setup() takes the activity through create, start and resume, so the returned screen is
	 * resumed and visible.
	 */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// View animations advance when the view is drawn, as on a phone; Robolectric's own runner
		// would spin a hidden view's endless animation (the loading block) forever.
		ShadowView.setUseRealViewAnimations(true);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs main-looper work and waits for background threads until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// The deadline is wall-clock time, while the looper runs on Robolectric's own clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each round moves the main looper 100 ms forward and runs what is due, so delayed
			// posts such as countdowns advance even though no real time passes for them. The
			// condition is checked after this, so even a zero timeout gets one round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			// The deadline is checked after the condition, so a condition that turns true on the
			// last round still returns true.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The real sleep gives AsyncTask and image-loader threads time to run, since they
				// do not run on the looper.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait reports failure.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * Lets the screens' server tasks and picture loads end and their results run, so that none
	 * lands on the main looper while Robolectric sets up the next test.
	 */
	public static void quiet() throws ReflectiveOperationException {
		// The cast is needed because getActiveCount is only on ThreadPoolExecutor.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// ImageLoader's private static executor is read reflectively; get(null) works because the
		// field is static.
		java.lang.reflect.Field field = ImageLoader.class.getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor images = (ThreadPoolExecutor) field.get(null);
		// All four parts must hold in the same round. The result is ignored, so after 10 s this
		// returns whether or not the work is quiet.
		waitFor(() -> tasks.getActiveCount() == 0 && images.getActiveCount() == 0 && images.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle(), 10000);
	}

	public static void settle(long ms) {
		// A condition that never holds runs waitFor to its deadline. Each round advances the
		// looper 100 ms but sleeps only 50 ms, so looper time can run well ahead of ms.
		waitFor(() -> false, ms);
	}

	/** Waits for the screen that {@code from} opens, and starts it; null when none opens. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from, long timeoutMs) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps it
		// from the round on which it appeared.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		if (next[0] == null) {
			return null;
		}
		// Only explicit intents can be followed, because the class comes from the intent's
		// component name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		// The new screen gets the same intent, so its extras reach it; the screen it came from is
		// left as it was.
		return start(cls, next[0]);
	}

	/** Saves what the screen shows as target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws IOException {
		// Activities are laid out at a fixed 480 x 800.
		return screenshot(activity.getWindow().getDecorView(), 800, name);
	}

	/** Saves a dialog's window (its own height) as target/screens/NAME.png. */
	public static File screenshot(Dialog dialog, String name) throws IOException {
		return screenshot(dialog.getWindow().getDecorView(), 0, name);
	}

	private static File screenshot(View v, int height, String name) throws IOException {
		// The width is always exactly 480; a height of 0 becomes UNSPECIFIED, so the dialog
		// measures to its content.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), height > 0
				? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The measured height sizes both the layout and the bitmap; if it is 0, createBitmap
		// throws.
		height = v.getMeasuredHeight();
		v.layout(0, 0, 480, height);
		Bitmap bitmap = Bitmap.createBitmap(480, height, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The directory is relative to the working directory, and FileOutputStream overwrites an
		// earlier file of the same name.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
