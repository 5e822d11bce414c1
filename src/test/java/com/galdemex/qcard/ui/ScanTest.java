/*
 * Checks the main screen's scan flow. Tapping scan must start CaptureActivity for a result. Given
 * a scan_text extra, the capture screen finishes at once and opens a screen chosen by that text.
 * Links under the local server's web path open AdDetailActivity, and any other text opens
 * AlertDialogActivity, which shows the text. Every test gets a fresh server and a fixed city, and
 * the privacy setting is turned off before any screen starts.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;
import com.google.zxing.client.android.CaptureActivity;

/** Job 16: the main screen's scan button, and what a scanned text opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
	/**
	 * Base path of the local server's pages; scanned links built on it are the kind that open a
	 * benefit.
	 */
	private static final String WEB = "http://127.0.0.1:18080/web/";
	private final QCardApplication app = QCardApplication.getInstance();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		app.setCityId("105");
		app.setCityName("杭州");
		new Preference(app).setPrivacy(false);
		// Choreographer frames stay paused for the whole test, set before any screen starts.
		ShadowChoreographer.setPaused(true);
	}

	/** Taps Scan on the main screen; the camera reads TEXT; returns the screen the scan opens. */
	private static Activity scan(String text) throws Exception {
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		main.findViewById(R.id.menu_scan).performClick();
		// Main must use startActivityForResult, and the recorded intent is reused below so capture
		// gets the same component and extras, plus scan_text.
		ShadowActivity.IntentForResult next = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), next.intent.getComponent().getClassName());
		Activity capture = AppDriver.start(CaptureActivity.class, new Intent(next.intent).putExtra("scan_text", text));
		// Once it has text, capture finishes straight away and leaves only the screen it started.
		assertTrue(capture.isFinishing());
		return AppDriver.follow(capture, 5000);
	}

	@Test
	public void qcardLinksOpenTheBenefit() throws Exception {
		// An m/ link opens the benefit page, which loads AdDetailTest.PAGE.
		AdDetailActivity ad = (AdDetailActivity) scan(WEB + "m/D000000000000001");
		assertEquals(AdDetailTest.PAGE, AdDetailTest.web(ad).getLastLoadedUrl());

		// An s/ link names its benefit too: the logged-in user favourites that one.
		AppDriver.loggedIn(server, "13800000021");
		AdDetailActivity s = (AdDetailActivity) scan(WEB + "s/D000000000000002");
		assertTrue(AppDriver.waitFor(() -> AdDetailTest.web(s).getLastLoadedUrl() != null, 10000));
		// The web view loads a page whose url parameter is the scanned link with
		// layout=app&appid=3 appended.
		assertEquals(WEB + "s/D000000000000002?layout=app&appid=3",
				Uri.parse(AdDetailTest.web(s).getLastLoadedUrl()).getQueryParameter("url"));
		// The icon starts as no_favorite for this user, turns to has_favorite after one tap, and
		// the server then reports the benefit as followed.
		assertTrue(AppDriver.waitFor(() -> AdDetailTest.favIcon(s) == R.drawable.no_favorite, 10000));
		s.findViewById(R.id.favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> AdDetailTest.favIcon(s) == R.drawable.has_favorite, 10000));
		assertTrue(QCardHttpApi.getInstance().getFollowStatus("D000000000000002").isFollow());
	}

	@Test
	public void otherTextIsShownAndOkScansAgain() throws Exception {
		// A 19-character tagged prefix plus 200 digits makes 219 characters, long enough to be
		// cut.
		String text = "<b>WIFI:S:home;</b>" + "0123456789".repeat(20);
		AlertDialogActivity alert = (AlertDialogActivity) scan(text);
		String shown = ((TextView) alert.findViewById(R.id.content)).getText().toString();
		// The content shows the first 150 characters followed by "...", with the tags kept as
		// literal text rather than rendered.
		assertTrue(shown.contains(text.substring(0, 150) + "..."));
		// Character 151 must not appear, so the cut is exactly at 150.
		assertFalse(shown.contains(text.substring(0, 151)));
		assertEquals("扫描结果", ((TextView) alert.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, alert.findViewById(R.id.favorite).getVisibility());
		AdDetailTest.shot(alert, "ad-scan-alert");

		alert.findViewById(R.id.ok).performClick();
		assertTrue(alert.isFinishing());
		// OK starts capture again with no scan_text, so a new scan begins.
		Intent again = shadowOf(alert).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), again.getComponent().getClassName());
		assertNull(again.getStringExtra("scan_text"));
	}
}
