/*
 * Robolectric tests that drive AdDetailActivity against the local QCardServer that AppDriver
 * starts. They cover the URL the web view loads, the passport redirect, the toolbar buttons, the
 * favourite LoadingButton and JavaScript alerts. setUp resets the server, sets city 105 to match
 * PAGE's city_id, and pauses the Choreographer so frames run only inside shot. Login comes from
 * AppDriver.loggedIn plus a DataService started with flag 2, which blocks until the application
 * holds a ticket. Tests that start it stop it with flag 3 before they end. Results such as the
 * ticket, reloads and favourite state are polled with AppDriver.waitFor rather than read at once.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;
import com.galdemex.qcard.widget.LoadingButton;

/** Jobs 13 and 14: the benefit's web page (ticket, passport, toolbar) and its favourite button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdDetailTest {
	/**
	 * AID is both the activity's "aid" extra and the path segment of PAGE, the exact URL the
	 * activity must load for it.
	 */
	static final String AID = "D000000000000001";
	static final String PAGE = "http://127.0.0.1:18080/web/m/" + AID + "?layout=app&appid=3&city_id=105";
	/**
	 * Prefix of the sign-in URL, whose "token" query parameter holds the ticket and whose "url"
	 * parameter holds the page to go on to.
	 */
	static final String PASSPORT = "http://127.0.0.1:18080/passport?";
	/**
	 * Process-wide application instance; its ticket is compared with the token the passport URL
	 * and later page URLs carry.
	 */
	private final QCardApplication app = QCardApplication.getInstance();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		app.setCityId("105");
		// Kept paused so nothing draws between steps; shot unpauses it only while it captures and
		// then pauses it again.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Each call starts a new activity, so a second open of the same AID makes a fresh first load.
	 */
	static AdDetailActivity open(String aid) {
		return AppDriver.start(AdDetailActivity.class, new Intent().putExtra("aid", aid));
	}

	/**
	 * The shadow records loaded URLs and counts reload, goBack and goForward calls instead of
	 * doing real navigation.
	 */
	static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	/**
	 * Returns null when no toast has been shown yet; otherwise it reads the text from the toast's
	 * custom layout, so it only works for toasts built with R.id.toasttext.
	 */
	static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
	}

	/** The icon the favourite button shows (its drawable's resource), 0 while it spins. */
	static int favIcon(Activity a) {
		// Child 1 of the LoadingButton is the icon; while it is hidden the button is spinning and
		// 0 is returned, otherwise the drawable's source resource id identifies has_favorite or
		// no_favorite.
		ImageView img = (ImageView) ((LoadingButton) a.findViewById(R.id.favorite)).getChildAt(1);
		return img.getVisibility() == View.VISIBLE ? shadowOf(img.getDrawable()).getCreatedFromResId() : 0;
	}

	/** A screenshot, after letting frames run so that the window is attached. */
	static void shot(Object screen, String name) throws Exception {
		// Frames must run so the window is attached before the capture; settle gives them 100 ms.
		ShadowChoreographer.setPaused(false);
		AppDriver.settle(100);
		if (screen instanceof Activity) {
			AppDriver.screenshot((Activity) screen, name);
		} else { // a list dialog measured with no bound shows one row: bound it by the screen
			// The decor view is measured at exactly 480 wide and at most 800 tall, and the bitmap
			// takes the measured height, so a dialog measuring 300 high yields a 480x300 PNG.
			View v = ((Dialog) screen).getWindow().getDecorView();
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, 480, v.getMeasuredHeight());
			Bitmap b = Bitmap.createBitmap(480, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// try-with-resources closes the file even if compress throws.
			try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Re-paused so the rest of the test keeps the frame state that setUp established.
		ShadowChoreographer.setPaused(true);
	}

	/** The login path's DataService (flag 2), which now also keeps the web ticket fresh. */
	static ServiceController<DataService> loginService() {
		// startCommand(0, 1) passes no flags and start id 1; the test fails if no ticket appears
		// within 10 seconds.
		ServiceController<DataService> s = Robolectric.buildService(DataService.class,
				new Intent().putExtra("flag", 2)).create().startCommand(0, 1);
		assertTrue(AppDriver.waitFor(() -> QCardApplication.getInstance().getTicket() != null, 10000));
		return s;
	}

	/** Logout's DataService call (flag 3) stops the ticket refresher. */
	static void logoutService(ServiceController<DataService> s) {
		// Reuses the same controller with a new intent and the next start id, 2, so the service
		// created in loginService is the one stopped.
		s.withIntent(new Intent().putExtra("flag", 3)).startCommand(0, 2);
	}

	@Test
	public void loggedInPageSignsInThroughThePassportAndTheToolbarWorks() throws Exception {
		AppDriver.loggedIn(server, "13800000001");
		ServiceController<DataService> service = loginService();
		AdDetailActivity ad = open(AID);
		ShadowWebView web = web(ad);
		// A signed-in user's first load is the passport URL rather than PAGE itself, carrying the
		// current ticket and PAGE as the "url" parameter.
		Uri passport = Uri.parse(web.getLastLoadedUrl());
		assertTrue(passport.toString().startsWith(PASSPORT));
		assertEquals(app.getTicket(), passport.getQueryParameter("token"));
		assertEquals(PAGE, passport.getQueryParameter("url"));
		// The passport signs the web in and sends it on to the page, which greets the user.
		HttpURLConnection c = (HttpURLConnection) new URL(passport.toString()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertEquals(PAGE, c.getHeaderField("Location"));
		HttpURLConnection page = (HttpURLConnection) new URL(PAGE).openConnection();
		// Only the name=value part of Set-Cookie, before the first ';', is sent back, which is
		// enough for the page to recognise the session.
		page.setRequestProperty("Cookie", c.getHeaderField("Set-Cookie").split(";")[0]);
		// The "\\A" delimiter makes the Scanner return the whole body as one token.
		assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("您好,u0001"));

		// The loading overlay stays visible until the client's onPageFinished runs; the shadow web
		// view never finishes a load itself, so the test calls it by hand.
		View loading = ad.findViewById(R.id.q_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		web.getWebViewClient().onPageFinished((WebView) ad.findViewById(R.id.webview), PAGE);
		assertEquals(View.GONE, loading.getVisibility());
		shot(ad, "ad-detail");

		ImageView refresh = (ImageView) ad.findViewById(R.id.refresh_page);
		// Clicking during an idle page reloads and switches the icon to the cancel drawable until
		// the page finishes.
		refresh.performClick();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(R.drawable.page_cancel_selector, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		web.getWebViewClient().onPageFinished((WebView) ad.findViewById(R.id.webview), PAGE);
		assertEquals(R.drawable.page_refresh_selector, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		// The first click reloads again and the second, made while loading, stops; the count of 2
		// rather than 3 shows the second click did not reload.
		refresh.performClick();
		refresh.performClick(); // stop
		assertEquals(2, web.getReloadInvocations());
		assertEquals(R.drawable.page_refresh_selector, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		// Two history entries give back and forward somewhere to go; each click must reach the web
		// view exactly once.
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory("http://127.0.0.1:18080/web/m/D000000000000002");
		ad.findViewById(R.id.back_page).performClick();
		ad.findViewById(R.id.go_page).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());

		// Once signed in, a later page carries the ticket itself.
		assertEquals(PAGE + "&token=" + app.getTicket(), web(open(AID)).getLastLoadedUrl());
		// Stops the ticket refresher so it does not outlive this test.
		logoutService(service);
	}

	@Test
	public void loggedOutFavouriteGoesToLoginThenThePageSignsIn() throws Exception {
		// Logged out, the page loads PAGE directly with no passport step and shows the
		// not-favourite icon.
		AdDetailActivity ad = open(AID);
		assertEquals(PAGE, web(ad).getLastLoadedUrl());
		assertEquals(R.drawable.no_favorite, favIcon(ad));
		View fav = ad.findViewById(R.id.favorite);
		// The button is tapped by a down and an up event at (5,5) sharing the same time t.
		long t = SystemClock.uptimeMillis();
		fav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		fav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		// With no login, the tap starts LoginActivity for result with request code 2000 and leaves
		// the icon unchanged.
		ShadowActivity.IntentForResult next = shadowOf(ad).getNextStartedActivityForResult();
		Intent login = next.intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2000, next.requestCode);
		assertEquals(R.drawable.no_favorite, favIcon(ad));

		// Logging in while the page is open: the service's new ticket makes the open page reload
		// through the passport.
		AppDriver.loggedIn(server, "13800000002");
		ServiceController<DataService> service = loginService(); // its ticket signs the open page in
		assertTrue(AppDriver.waitFor(() -> web(ad).getLastLoadedUrl().startsWith(PASSPORT), 10000));
		String signedIn = web(ad).getLastLoadedUrl();
		assertEquals(app.getTicket(), Uri.parse(signedIn).getQueryParameter("token"));
		logoutService(service);
		// Delivering RESULT_OK for the login request shows a refreshing dialog and loads once more
		// with the current ticket; the dialog closes only when onPageFinished runs.
		shadowOf(ad).receiveResult(login, Activity.RESULT_OK, null);
		Dialog refreshing = ShadowDialog.getLatestDialog();
		assertTrue(refreshing.isShowing());
		assertTrue(AppDriver.waitFor(() -> !web(ad).getLastLoadedUrl().equals(signedIn), 10000));
		assertEquals(app.getTicket(), Uri.parse(web(ad).getLastLoadedUrl()).getQueryParameter("token"));
		web(ad).getWebViewClient().onPageFinished((WebView) ad.findViewById(R.id.webview), PAGE);
		assertFalse(refreshing.isShowing());
		assertEquals(R.drawable.no_favorite, favIcon(ad));
		// Now logged in, a plain click follows, and the server then reports the ad as followed.
		fav.performClick();
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.has_favorite, 10000));
		assertTrue(QCardHttpApi.getInstance().getFollowStatus(AID).isFollow());
	}

	@Test
	public void followUnfollowAndRefollowAwardPointsOnce() throws Exception {
		AppDriver.loggedIn(server, "13800000003");
		AdDetailActivity ad = open(AID);
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.no_favorite, 10000));
		View fav = ad.findViewById(R.id.favorite);
		QCardHttpApi api = QCardHttpApi.getInstance();
		// Points are read from the server before any follow, so the award can be checked as a
		// difference.
		int before = api.getPoints().getPoint();

		fav.performClick();
		assertEquals(0, favIcon(ad)); // spins while the request runs
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.has_favorite, 10000));
		// The first follow's toast mentions the award, and the server's points rise by exactly 2.
		assertEquals("收藏成功，获得2积分", toast());
		assertEquals(before + 2, api.getPoints().getPoint());
		// A follow also broadcasts q_action_favorite_change with flag 0; findFirst().get() fails
		// the test if no such broadcast was sent.
		Intent change = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "q_action_favorite_change".equals(i.getAction())).findFirst().get();
		assertEquals(0, change.getIntExtra("flag", -1));
		shot(ad, "ad-favorite");

		// Unfollowing returns the icon to no_favorite, and the server no longer reports a follow.
		fav.performClick();
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.no_favorite, 10000));
		assertEquals("已取消收藏", toast());
		assertFalse(api.getFollowStatus(AID).isFollow());

		// Following again shows the plain success toast and adds no points, so the award is given
		// once per ad.
		fav.performClick();
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.has_favorite, 10000));
		assertEquals("收藏成功", toast());
		assertEquals(before + 2, api.getPoints().getPoint());
		// Reopened, the page shows the stored status.
		AdDetailActivity again = open(AID);
		assertTrue(AppDriver.waitFor(() -> favIcon(again) == R.drawable.has_favorite, 10000));
	}

	@Test
	public void unfollowRefusedByTheServerSaysSo() throws Exception {
		AppDriver.loggedIn(server, "13800000004");
		QCardHttpApi api = QCardHttpApi.getInstance();
		// Followed through the API before the screen opens, so the page starts with has_favorite.
		api.followAd(AID);
		AdDetailActivity ad = open(AID);
		assertTrue(AppDriver.waitFor(() -> favIcon(ad) == R.drawable.has_favorite, 10000));
		api.delFollowAd(AID); // removed on another phone meanwhile

		// The click tries to unfollow an ad the server no longer has followed, and the server's
		// refusal must surface as the failure toast.
		ad.findViewById(R.id.favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> "取消收藏失败".equals(toast()), 10000));
	}

	@Test
	public void cancellingAPageAlertLetsThePageGoOn() throws Exception {
		AdDetailActivity ad = open(AID);
		WebView view = (WebView) ad.findViewById(R.id.webview);
		// A JsResult whose listener does nothing; its shadow records whether it was confirmed or
		// cancelled.
		JsResult alert = new JsResult(r -> { });
		// onJsAlert must return true, meaning the client shows its own dialog and takes charge of
		// the result.
		assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, PAGE, "活动已结束", alert));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the negative button's click handling run before the result is checked.
		AppDriver.settle(100);
		assertTrue(shadowOf(alert).wasCancelled());
	}
}
