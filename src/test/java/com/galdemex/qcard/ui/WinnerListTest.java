/*
 * Robolectric tests of the recent-winners list. winners logs a new user in and rolls the dice
 * through the HTTP API until the server reports a winner, then returns the list. pull imitates a
 * refresh drag, and rows and row read the list's wrapped adapter directly. The tests cover the
 * list handed over from the dice screen's banner, a refresh that fails and one that works, the
 * no-data state, and a failed load followed by a retry.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Winner;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Job 22: the recent winners, opened from a game's winners banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinnerListTest {
	/**
	 * Reassigned whenever a test replaces the server, so loggedIn inside winners registers on the
	 * live one.
	 */
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		QCardApplication.getInstance().setCityId("105");
		ShadowChoreographer.setPaused(true);
	}

	/** Rolls the dice for a new user until the server lists a winner; the winners, newest first. */
	private ArrayList<Winner> winners(String phone) throws Exception {
		AppDriver.loggedIn(server, phone);
		QCardHttpApi api = QCardHttpApi.getInstance();
		// Each loop check is a fresh request. Rolling stops at the first listed winner or after
		// ten rolls, and the next line fails if none won.
		for (int i = 0; i < 10 && api.getWinnerList().getTotal() == 0; i++)
			api.playDice("105");
		ArrayList<Winner> list = api.getWinnerList().getData();
		assertFalse(list.isEmpty());
		return list;
	}

	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String row(ListView list, int i) {
		// The row is built through the adapter's getView, which needs no layout pass.
		return ((TextView) rows(list).getView(i, null, list).findViewById(R.id.winner_text)).getText().toString();
	}

	/** Pulls the list down past its header, as a finger does to refresh. */
	private static void pull(ListView list) {
		// All four events share one timestamp; the finger moves from y 100 to 400, 300 pixels
		// downward.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void listFromTheBannerShowsMaskedWinnersAndRefreshes() throws Exception {
		ArrayList<Winner> banner = winners("13800000022");
		DiceActivity dice = AppDriver.start(DiceActivity.class, new Intent());
		View winners = dice.findViewById(R.id.winner_layout);
		assertTrue(AppDriver.waitFor(() -> winners.getVisibility() == View.VISIBLE, 10000));
		dice.findViewById(R.id.view_switcher).performClick();
		// The server is stopped after the tap and before the list screen is followed, so its rows
		// must come from the list the banner handed over.
		AppDriver.freshServer().stop(); // the list handed on is shown without a request
		WinnerListActivity screen = (WinnerListActivity) AppDriver.follow(dice, 1000);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals(banner.size(), rows(list).getCount());
		// The phone number is masked to its first three and last four digits, so 13800000022 shows
		// as 138****0022.
		assertTrue(row(list, 0), row(list, 0).startsWith("138****0022在"));
		assertTrue(row(list, 0).endsWith("获得了" + banner.get(0).getItemName()));
		assertEquals(View.GONE, screen.findViewById(R.id.q_loading).getVisibility());
		AppDriver.settle(100); // the window attaches on a turn of the main looper
		AppDriver.screenshot(screen, "hall-winners");

		// A refresh that fails keeps the rows; one that works shows the server's newest list.
		pull(list);
		AppDriver.settle(1000);
		assertEquals(banner.size(), rows(list).getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.q_error).getVisibility());
		server = AppDriver.freshServer();
		// A second user on a new server wins, so the next refresh must put that user's masked
		// number first.
		ArrayList<Winner> now = winners("13900000022");
		pull(list);
		assertTrue(AppDriver.waitFor(() -> row(list, 0).startsWith("139****0022"), 10000));
		assertEquals(now.size(), rows(list).getCount());
	}

	@Test
	public void noWinnersYetShowsNoData() throws Exception {
		// Without a handed list the screen loads from the server. No one has played yet, so it
		// shows the empty-data text with no try-again button.
		WinnerListActivity screen = AppDriver.start(WinnerListActivity.class, new Intent());
		View error = screen.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals("暂无数据", ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.try_again).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.q_loading).getVisibility());
	}

	@Test
	public void failedLoadShowsErrorAndTryAgainReloads() throws Exception {
		AppDriver.freshServer().stop();
		// An empty handed list still leads to a request. That request fails on the stopped server,
		// and this time try again is offered.
		WinnerListActivity screen = AppDriver.start(WinnerListActivity.class, new Intent().putExtra("winnerList", new ArrayList<Winner>()));
		View error = screen.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.try_again).getVisibility());

		server = AppDriver.freshServer();
		// A winner is seeded before the retry so the reload has rows to show.
		winners("13700000022");
		screen.findViewById(R.id.try_again).performClick();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() > 0, 10000));
		assertEquals(View.GONE, error.getVisibility());
	}
}
