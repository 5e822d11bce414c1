/*
 * Tests MyPointsActivity, reached from the treasure hall's points label, and GetPointsActivity,
 * the web page on earning points. The first test builds a ledger just past one page of 15 by
 * rolling dice. It then checks that the list pages to the end and that entries show in order with
 * their signs and colours. The second test starts with no server so the error view appears, then
 * retries once a server and a user exist and expects a single page.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.MyPoint;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Jobs 40 and 41: my points (balance and ledger) and the page on how to earn points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsTest {
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		QCardApplication.getInstance().setCityId("105");
		// While paused, the Choreographer runs frame callbacks only as the main looper's clock
		// advances, not as soon as they are posted.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Skips the header and footer views wrapped around the list's adapter.
	 */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds a new row view for the position and returns one of its TextViews. It reads the
	 * adapter, not whatever is on screen.
	 */
	private static TextView cell(ListView list, int row, int id) {
		return (TextView) rows(list).getView(row, null, list).findViewById(id);
	}

	/**
	 * The load-more footer: visible while more pages remain, gone once every entry has loaded.
	 */
	private static View footer(ListView list) {
		return list.findViewById(R.id.xlistview_footer_content);
	}

	@Test
	public void balanceAndLedgerPageToTheEndAndHowToEarnOpensItsPage() throws Exception {
		AppDriver.loggedIn(server, "13800000040");
		QCardHttpApi api = QCardHttpApi.getInstance();
		// Rolls of the dice write the ledger: a cost each, and a reward for each win.
		for (int i = 0; i < 30 && api.getMyPoints(15, 1).getTotal() < 16; i++)
			api.playDice("105");
		Group<MyPoint> first = api.getMyPoints(15, 1);
		// Both values are read after the last roll and become the expected values on screen.
		int total = first.getTotal(), balance = api.getPoints().getPoint();
		assertTrue(total >= 16);

		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		TextView hallPoints = (TextView) hall.findViewById(R.id.points);
		assertTrue(AppDriver.waitFor(() -> hallPoints.getText().toString().equals("" + balance), 10000));
		hallPoints.performClick();
		Activity mine = AppDriver.follow(hall, 1000);
		assertTrue(mine instanceof MyPointsActivity);
		assertEquals("" + balance, ((TextView) mine.findViewById(R.id.points)).getText().toString());
		ListView list = (ListView) mine.findViewById(R.id.list);
		// The first page shows 15 rows, newest first, matching page 1 from the API.
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() == 15, 10000));
		assertEquals(first.getData().get(0).getName(), cell(list, 0, R.id.task).getText().toString());
		assertEquals(first.getData().get(0).getTime(), cell(list, 0, R.id.time).getText().toString());
		// Since total is at least 16, a second page exists and the footer shows.
		assertEquals(View.VISIBLE, footer(list).getVisibility());
		AppDriver.screenshot(mine, "hall-my-points");

		// The loop stops as soon as the ledger passes 15, so one more page of 15 holds the rest,
		// and the footer then hides.
		footer(list).performClick();
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() == total, 10000));
		assertEquals(View.GONE, footer(list).getVisibility());
		// With newest first, the last row is the oldest entry, the register award of 100 shown in
		// red. The row before it is the first roll's cost of -10, shown in green.
		TextView register = cell(list, total - 1, R.id.points); // the oldest: the register award
		assertEquals("注册奖励", cell(list, total - 1, R.id.task).getText().toString());
		assertEquals("100", register.getText().toString());
		assertEquals(Color.RED, register.getCurrentTextColor());
		TextView roll = cell(list, total - 2, R.id.points); // the first roll's cost
		assertEquals("-10", roll.getText().toString());
		assertEquals(Color.GREEN, roll.getCurrentTextColor());

		mine.findViewById(R.id.how_get_more_point).performClick();
		Activity how = AppDriver.follow(mine, 1000);
		assertTrue(how instanceof GetPointsActivity);
		WebView web = (WebView) how.findViewById(R.id.webview);
		// The URL is read from the WebView shadow, then fetched directly to check that the server
		// serves the help text.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18080/help/getpoints.html", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("注册:100积分"));
		}
		View loading = how.findViewById(R.id.q_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand;
		// it must hide the loading view.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, loading.getVisibility());
		AppDriver.settle(100); // the window attaches on a turn of the main looper
		AppDriver.screenshot(how, "hall-get-points");
	}

	@Test
	public void failedLoadShowsErrorAndTryAgainReloadsOnePage() throws Exception {
		// Stops a fresh server so nothing answers and the first load fails.
		AppDriver.freshServer().stop();
		MyPointsActivity mine = AppDriver.start(MyPointsActivity.class, new Intent());
		View error = mine.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(mine, "hall-my-points-error");

		// The retry runs against a new server with a new user whose ledger has a single entry.
		AppDriver.loggedIn(AppDriver.freshServer(), "13800000041");
		mine.findViewById(R.id.try_again).performClick();
		ListView list = (ListView) mine.findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() == 1, 10000));
		assertEquals(View.GONE, error.getVisibility());
		// One row fits on one page, so there is no load-more footer.
		assertEquals(View.GONE, footer(list).getVisibility());
	}
}
