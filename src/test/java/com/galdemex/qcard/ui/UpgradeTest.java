/*
 * Robolectric tests of the version check the welcome screen triggers, from the server's answer
 * down to the installer intent. serverAllowing restarts the server on a catalogue with a chosen
 * min and max version and a package named after max. startApp launches the welcome screen, then
 * looks among the queued service starts for the DataService request with flag 4 and runs it by
 * hand. installedVersion waits for the installer intent and reads the version out of the
 * downloaded package's README. setUp mounts external storage, clears stored users and sets the
 * preferences, and the After method clears the catalogue property.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.preference.Preference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Job 9: the upgrade that system/version asks for, prompted or forced, down to the installer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Storage must be mounted for an upgrade to be requested; the last test shows that
		// removing it suppresses the request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stored users are cleared because the database helper is a singleton reached through
		// getInstance.
		QCardDBApi.getInstance(app).clearTable("user");
		Preference pref = new Preference(app);
		pref.setFirst(false);
		pref.setPrivacy(false);
		pref.setCity(new City("105", "杭州"));
	}

	@After
	public void plainCatalog() {
		// serverAllowing leaves the property set, so later freshServer calls in the same test keep
		// the edited catalogue. It is cleared only here.
		System.clearProperty("qcard.catalog");
	}

	/** A fresh server whose catalogue allows versions MIN to MAX (this app is 1.0.0). */
	private static void serverAllowing(String min, String max) throws Exception {
		JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject version = catalog.getAsJsonObject("version");
		version.addProperty("min", min);
		version.addProperty("max", max);
		// The package name follows max; for example, max 1.1.0 gives qcard-1.1.0.apk, whose README
		// the download checks report.
		version.addProperty("package", "qcard-" + max + ".apk");
		File file = File.createTempFile("catalog", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("qcard.catalog", file.getPath());
		AppDriver.freshServer();
	}

	/** Starts the app; runs the upgrade request (DataService flag 4) it makes, and says whether it made one. */
	private boolean startApp() {
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		// getNextStartedActivity consumes the welcome screen's next-screen intent; the wait fails
		// after 10 seconds.
		assertTrue(AppDriver.waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null, 10000));
		// This drains the started-service queue. Starts with other flags are discarded, and the
		// loop stops at the first flag-4 start.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getIntExtra("flag", 0) == 4) {
				// Robolectric does not run started services itself, so DataService is built with
				// the intent and taken through onCreate and onStartCommand, with flags 0 and start
				// id 1.
				Robolectric.buildService(DataService.class, i).create().startCommand(0, 1);
				return true;
			}
		}
		return false;
	}

	/** The installer the download hands the package to, with the package's own version. */
	private String installedVersion() throws Exception {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] install = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File file = new File(install[0].getData().getPath());
		try (ZipFile apk = new ZipFile(file)) {
			String readme = new String(apk.getInputStream(apk.getEntry("README.txt")).readAllBytes(), StandardCharsets.UTF_8);
			// The regex runs with DOTALL and keeps the number after "version " that ends in a
			// digit, so "version 1.1.0." yields 1.1.0. If nothing matches, the whole README is
			// returned.
			return readme.replaceAll("(?s).*version ([0-9.]+[0-9]).*", "$1");
		} finally {
			// The downloaded package is deleted even when a check on it fails.
			file.delete();
		}
	}

	private View downloadNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(23);
		// The notification with id 23 is the download's. Its RemoteViews are inflated into a
		// FrameLayout so their texts can be read; the result is null if nothing was posted.
		return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
	}

	@Test
	public void promptedUpgradeDownloadsWithProgressAndOpensTheInstaller() throws Exception {
		// Version 1.0.0 is at least min 0.9.0 and below max 1.1.0, so the user is asked first.
		serverAllowing("0.9.0", "1.1.0");
		assertTrue(startApp());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("1. 修正了若干问题\n2. 提升了速度", ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
		assertEquals(app.getString(R.string.upgrade), ((TextView) ask.findViewById(R.id.dialog_ok)).getText().toString());
		AppDriver.screenshot(ask, "push-upgrade");
		ask.findViewById(R.id.dialog_ok).performClick();
		assertEquals("1.1.0", installedVersion());

		View done = downloadNotification();
		assertEquals("下载完成", ((TextView) done.findViewById(R.id.notificationTitle)).getText().toString());
		assertEquals("100%", ((TextView) done.findViewById(R.id.notificationPercent)).getText().toString());
		// The notification view is put into a plain untitled dialog only so it can be
		// screenshotted.
		Dialog shown = new Dialog(app);
		shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shown.setContentView(done);
		AppDriver.screenshot(shown, "push-download");
	}

	@Test
	public void belowTheOldestAllowedTheDownloadStartsWithoutAsking() throws Exception {
		// Version 1.0.0 is below min 1.1.0, so no dialog appears and version 1.2.0 downloads at
		// once.
		serverAllowing("1.1.0", "1.2.0");
		assertTrue(startApp());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("1.2.0", installedVersion());
	}

	@Test
	public void versionsCompareByTheirParts() throws Exception {
		serverAllowing("0.9", "1.1"); // 1.0.0 is newer than 0.9 and older than 1.1
		assertTrue(startApp());
		assertEquals(app.getString(R.string.upgrade), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok)).getText().toString());
	}

	@Test
	public void noUpgradeWhenCurrentWithoutCardOrDeclined() throws Exception {
		AppDriver.freshServer();
		// With the shipped catalogue, the app makes no flag-4 request.
		assertFalse(startApp());
		serverAllowing("0.9.0", "1.1.0");
		// With storage removed, even an allowed upgrade is not requested.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(startApp());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(startApp());
		// Cancelling must start neither the installer nor a download notification; the 1.5-second
		// settle gives a stray download time to show.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		AppDriver.settle(1500);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(downloadNotification());
	}
}
