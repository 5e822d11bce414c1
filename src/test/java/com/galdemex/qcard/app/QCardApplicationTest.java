/*
 * Checks the application singleton as Robolectric builds it from the manifest: its channel and API
 * address, and that doLogout clears the session and the stored user and broadcasts a logout
 * intent.
 */
package com.galdemex.qcard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.ui.MainActivity;
import com.galdemex.qcard.util.ManifestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application as Robolectric starts it from the manifest, and the session it ends. */
@RunWith(RobolectricTestRunner.class)
public class QCardApplicationTest {
	/**
	 * Read as each test instance is created, after Robolectric has created the application for
	 * that test.
	 */
	private final QCardApplication app = QCardApplication.getInstance();

	@Test
	public void startsWithManifestSettings() throws Exception {
		Object channel = app.getPackageManager().getApplicationInfo(app.getPackageName(),
				PackageManager.GET_META_DATA).metaData.get("UMENG_CHANNEL");
		assertNotNull(channel);
		assertEquals(channel.toString(), app.getChannel());
		// The API address must be loopback, so the app's requests go to the local replacement
		// server.
		assertTrue(ManifestUtil.getApiUrl(), ManifestUtil.getApiUrl().startsWith("http://127.0.0.1:"));
		assertNotNull(QCard.getInstance());
	}

	@Test
	public void doLogoutEndsSessionAndTellsMainActivity() {
		// Collects every broadcast the receiver hears, so the test can check that exactly one
		// arrived.
		final List<Intent> heard = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(MainActivity.ACTION_LOGOUT));
		User user = new User();
		user.setUsername("13800000001");
		user.setPassword("secret1");
		// A stored user row is written first so the test can show that doLogout removes it.
		QCardDBApi.getInstance(app).saveUser(user);
		app.setUser(user);
		app.setToken("t1");
		app.setLogin(true);

		app.doLogout();
		// Broadcasts are delivered through the main looper, so it is run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(app.isLogin());
		assertNull(app.getCurrentUser());
		assertNull(app.getToken());
		assertNull(QCardDBApi.getInstance(app).getUser());
		assertEquals(1, heard.size());
		// The -1 default tells a missing flag apart from the expected 0.
		assertEquals(0, heard.get(0).getIntExtra("flag", -1));
	}
}
