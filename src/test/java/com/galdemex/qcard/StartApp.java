/*
 * Runs the program as a single JUnit test. Each hop in the screen chain gets up to 10 s, and the
 * final screen gets another 1.5 s of looper and background work before it is captured.
 */
package com.galdemex.qcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the program: the replacement server (when not running), then the launcher activity that
 * the manifest names, as Android would; follows the screens it opens until it settles, prints the
 * screen reached and saves its screenshot under target/screens/. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is started only if the port is free, so a server that is already running
		// keeps its registered users.
		AppDriver.serverRunning();
		// Robolectric fills the package manager from the manifest, so this is the launcher
		// activity's intent.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = AppDriver.start(cls, launch);
		// The loop stops at the first screen that opens nothing within 10 s; each printed name is
		// the screen being left.
		for (Activity next; (next = AppDriver.follow(screen, 10000)) != null;) {
			System.out.println("screen: " + screen.getClass().getSimpleName());
			screen = next;
		}
		AppDriver.settle(1500);
		System.out.println("screen reached: " + screen.getClass().getName());
		System.out.println("screenshot: " + AppDriver.screenshot(screen, "start").getAbsolutePath());
	}
}
