/*
 * Robolectric tests of the prize hall, each against a fresh local server, with the city set to 105
 * and Robolectric's choreographer paused. The helpers carry most of the flow. serverWith restarts
 * the server on an edited copy of the catalogue, and rows unwraps the list's header adapter.
 * loaded polls until the adapter holds an exact row count, and tap clicks a row and pops the
 * intent it started from the activity's shadow. The tests check the row layout, where each row
 * leads, the balance display, the error and retry path, pull-to-refresh and paging.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.TreasureAdapter;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;

/** Jobs 17 and 18: the prize hall (treasure tab) and a prize's detail, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureTest {
	/**
	 * Holds only the server made in setUp, which loggedIn registers users on. Later freshServer
	 * calls inside a test are not stored here.
	 */
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		QCardApplication app = QCardApplication.getInstance();
		app.setCityId("105");
		app.setCityName("杭州");
		new Preference(app).setPrivacy(false);
		// With the choreographer paused, frame callbacks run only when the test advances the
		// clock, not on their own.
		ShadowChoreographer.setPaused(true);
	}

	/** A fresh server whose catalogue is the shipped one changed by EDIT. */
	static void serverWith(Consumer<JsonObject> edit) throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		JsonObject c = JsonParser.parseString(Files.readString(Paths.get("stubs/server/catalog.json"))).getAsJsonObject();
		edit.accept(c);
		Path file = Files.createTempFile("hall-catalog", ".json");
		Files.writeString(file, c.toString());
		// The property is set only around this one freshServer call and cleared in finally. Any
		// later freshServer in the same test therefore gets the shipped catalogue, which is how
		// the refresh test brings the dice rule back.
		System.setProperty("qcard.catalog", file.toString());
		try {
			AppDriver.freshServer();
		} finally {
			System.clearProperty("qcard.catalog");
		}
	}

	static TreasureAdapter rows(ListView list) {
		// The cast holds only while the list has a header or footer, because that is when ListView
		// wraps its adapter in a HeaderViewListAdapter.
		return (TreasureAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static ListView loaded(Activity screen, int count) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The wait is for an exact count, so a list that overshoots fails just as one that never
		// loads does. The wait gives up after 10 seconds.
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() == count, 10000));
		return list;
	}

	/** Taps adapter row ROW (the list's header is position 0) and returns the screen it asks for. */
	static Intent tap(Activity screen, ListView list, int row) {
		// The header takes position 0, so adapter row 3 is clicked at position 4. No view is
		// passed, so only the item-click listener's own logic runs.
		list.performItemClick(null, row + 1, row + 1);
		// getNextStartedActivity removes the intent from the shadow's queue, so each tap sees only
		// what it started. If nothing was started this gives null, and the caller's getComponent
		// throws.
		return shadowOf(screen).getNextStartedActivity();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A screenshot once the window is attached (that takes a turn of the main looper). */
	static void shot(Activity screen, String name) throws Exception {
		AppDriver.settle(100);
		AppDriver.screenshot(screen, name);
	}

	static View footer(ListView list) {
		// The footer's content view is found by id inside the list; it is visible only while
		// another page is offered.
		return list.findViewById(R.id.xlistview_footer_content);
	}

	@Test
	public void hallShowsDiceGamePrizesAndBalanceAndOpensThem() throws Exception {
		AppDriver.loggedIn(server, "13800000017");
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		main.findViewById(R.id.menu_treasure).performClick();
		TreasureActivity hall = (TreasureActivity) main.getCurrentActivity();
		// A logged-in user gets no login key, and seven rows are less than a page, so no footer is
		// expected.
		ListView list = loaded(hall, 7); // dice entry, 2 of its 6 rules, 2 prizes of an image and a text row
		TextView points = (TextView) hall.findViewById(R.id.points);
		assertTrue(AppDriver.waitFor(() -> "100".equals(points.getText().toString()), 10000)); // the register award
		assertEquals(View.GONE, hall.findViewById(R.id.login_key).getVisibility());
		assertEquals(View.GONE, footer(list).getVisibility());
		AppDriver.screenshot(main, "hall-treasure");

		// Row 0 is the dice entry. Its intent carries the DicePointRule, whose cost of 10 matches
		// the rule prize opened further down.
		Intent dice = tap(hall, list, 0);
		assertEquals(DiceActivity.class.getName(), dice.getComponent().getClassName());
		assertEquals(10, ((DicePointRule) dice.getSerializableExtra("diceRulePoint")).getCostPoint());
		// Row 3 is the first prize's image row, which goes straight to the draw with the prize's
		// Ad.
		Intent lottery = tap(hall, list, 3);
		assertEquals(LotteryActivity.class.getName(), lottery.getComponent().getClassName());
		assertEquals("T000000000000001", ((Ad) lottery.getSerializableExtra("ad")).getId());
		points.performClick();
		assertEquals(MyPointsActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());

		// A prize's text row opens its detail, whose button starts the draw and closes the detail.
		Activity detail = AppDriver.start(DetailActivity.class, tap(hall, list, 4));
		// Row 4 is the same prize's text row, so the detail shows the Ad that row 3 handed to the
		// draw.
		assertEquals("蓝牙音箱", text(detail, R.id.name));
		assertEquals("￥199.00", text(detail, R.id.value));
		assertEquals("20 / 次", text(detail, R.id.use_points));
		assertEquals("每次夺宝消耗二十积分", text(detail, R.id.desc));
		shot(detail, "hall-detail-prize");
		detail.findViewById(R.id.start_game).performClick();
		lottery = shadowOf(detail).getNextStartedActivity();
		assertEquals(LotteryActivity.class.getName(), lottery.getComponent().getClassName());
		assertEquals("T000000000000001", ((Ad) lottery.getSerializableExtra("ad")).getId());
		// The start button both starts the draw and finishes the detail, so returning from the
		// draw skips the detail.
		assertTrue(detail.isFinishing());

		// A dice rule's row opens the rule's prize; its button starts the dice game.
		detail = AppDriver.start(DetailActivity.class, tap(hall, list, 1));
		// Row 1 is the first dice rule, whose detail shows the rule's prize and charges the dice
		// cost of 10 per play.
		assertEquals("保温杯", text(detail, R.id.name));
		assertEquals("￥88.00", text(detail, R.id.value));
		assertEquals("10 / 次", text(detail, R.id.use_points));
		shot(detail, "hall-detail-dice");
		detail.findViewById(R.id.start_game).performClick();
		dice = shadowOf(detail).getNextStartedActivity();
		assertEquals(DiceActivity.class.getName(), dice.getComponent().getClassName());
		assertNotNull(dice.getSerializableExtra("diceRulePoint"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void loggedOutShowsLoginKeyAndNoBalance() throws Exception {
		// No user is logged in here, so the balance stays hidden and the login key is offered
		// instead.
		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		loaded(hall, 7);
		assertEquals(View.GONE, hall.findViewById(R.id.points).getVisibility());
		hall.findViewById(R.id.login_key).performClick();
		Intent login = shadowOf(hall).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen gets direct_activity 1; the default of 0 in the check would mean the
		// extra was missing.
		assertEquals(1, login.getIntExtra("direct_activity", 0));
	}

	@Test
	public void refusedBalanceLeavesItUnknown() throws Exception {
		AppDriver.loggedIn(server, "13800000018");
		// Replacing the server drops the token that loggedIn stored, so the balance request is
		// refused.
		AppDriver.freshServer(); // the server no longer knows the stored token
		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		loaded(hall, 7);
		AppDriver.settle(500);
		// A refused balance leaves the view shown but empty, and the application's point count at
		// -1 rather than 0.
		assertEquals(View.VISIBLE, hall.findViewById(R.id.points).getVisibility());
		assertEquals("", text(hall, R.id.points));
		assertEquals(-1, QCardApplication.getInstance().getPoint());
	}

	/** S4, S5: without the dice rule row 1 is a prize; a refresh that brings the rule lays the rows out anew. */
	@Test
	public void diceRuleFailureListsPrizesAndRefreshAddsTheGame() throws Exception {
		// Dropping the "dice" key makes the dice rule request fail, so the hall lists only the two
		// prizes' four rows, and row 0 is a prize image.
		serverWith(c -> c.remove("dice"));
		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		ListView list = loaded(hall, 4);
		Intent lottery = tap(hall, list, 0);
		assertEquals(LotteryActivity.class.getName(), lottery.getComponent().getClassName());
		assertEquals("T000000000000001", ((Ad) lottery.getSerializableExtra("ad")).getId());

		// This server uses the shipped catalogue again, because serverWith cleared the property.
		AppDriver.freshServer();
		long t = SystemClock.uptimeMillis();
		// A synthetic 300-pixel downward drag, all at one timestamp, pulls the list past its
		// header to trigger a refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		loaded(hall, 7);
		TreasureAdapter rows = rows(list);
		int[] types = new int[7];
		for (int i = 0; i < 7; i++)
			types[i] = rows.getItemViewType(i);
		// Type 1 marks the dice entry and the prize image rows; type 0 marks the rule rows and the
		// prize text rows. The types show the rows were laid out anew rather than appended to the
		// four prize rows.
		assertArrayEquals(new int[] { 1, 0, 0, 1, 0, 1, 0 }, types);
		// getView is called on the adapter directly, so the rule row is built even if it is off
		// screen.
		View rule = rows.getView(2, null, list);
		assertEquals("二等奖 奶茶兑换码", ((TextView) rule.findViewById(R.id.name)).getText().toString());
		AppDriver.screenshot(hall, "hall-refreshed");
		assertTrue(rows.getItem(1) instanceof DiceRule);
	}

	@Test
	public void failedLoadShowsErrorAndTryAgainReloads() throws Exception {
		// Starting and then stopping a server leaves no one to answer, so the first load fails.
		AppDriver.freshServer().stop();
		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		View error = hall.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(hall, "hall-error");

		AppDriver.freshServer();
		// Try again must reload from the new server and hide the error view.
		hall.findViewById(R.id.try_again).performClick();
		loaded(hall, 7);
		assertEquals(View.GONE, error.getVisibility());
	}

	/** 22 prizes in Hangzhou take two pages; Ningbo's 20 fill one page, and nothing more is offered (S16). */
	@Test
	public void loadMoreAppendsTheNextPageUntilTheLastPrize() throws Exception {
		serverWith(c -> {
			JsonArray ads = c.getAsJsonArray("ads");
			// The last ad in the catalogue serves as the template for 20 copies with ids 3 to 22;
			// for example, i = 22 formats as T000000000000022.
			JsonObject prize = ads.get(ads.size() - 1).getAsJsonObject();
			for (int i = 3; i <= 22; i++) {
				JsonObject ad = prize.deepCopy();
				ad.addProperty("id", String.format("T%015d", i));
				JsonArray cities = new JsonArray();
				cities.add("105");
				// Only copies up to 20 are offered in city 106. Hangzhou thus gets all 20 copies
				// plus the two shipped prizes, while Ningbo gets 18 copies plus two.
				if (i <= 20)
					cities.add("106");
				ad.add("cities", cities);
				ads.add(ad);
			}
		});
		TreasureActivity hall = AppDriver.start(TreasureActivity.class, new Intent());
		// A page is 20 prizes of two rows each, after 3 dice rows: 3 + 40 rows. The second page
		// adds 2 prizes, giving 3 + 44.
		ListView list = loaded(hall, 3 + 40);
		assertEquals(View.VISIBLE, footer(list).getVisibility());
		footer(list).performClick();
		loaded(hall, 3 + 44);
		assertEquals(View.GONE, footer(list).getVisibility());
		// The last adapter index, 3 + 43, is the text row of the 22nd prize.
		assertEquals("T000000000000022", ((Ad) rows(list).getItem(3 + 43)).getId());

		QCardApplication.getInstance().setCityId("106");
		hall = AppDriver.start(TreasureActivity.class, new Intent());
		list = loaded(hall, 3 + 40);
		// Ningbo's 20 prizes fill exactly one page. Settling gives any late footer change time to
		// appear before the check that no more is offered.
		AppDriver.settle(300);
		assertEquals(View.GONE, footer(list).getVisibility());
	}
}
