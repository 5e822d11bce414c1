/*
 * Exercises the Mine tab: its favourites waterfall and orders list, the log-in gate in front of
 * it, reloads after a favourite changes, paging after a failed page, and receiver clean-up on
 * destroy. setUp starts a server whose treasure draws always win, so tests can create orders on
 * demand, and stores city 105. tearDown clears the catalog property so that servers started later
 * do not get the always-win catalog. Most tests seed data through QCardHttpApi as a logged-in
 * user, start MainActivity or MineActivity, and then poll the view tree with AppDriver.waitFor,
 * because the loads finish off the calling thread.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.adapter.OrderAdapter;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;
import com.galdemex.qcard.widget.WaterFallScrollView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Jobs 37 and 38: the Mine tab's favourites waterfall and orders list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {
	/**
	 * The always-win server from setUp; tests hand it to AppDriver.loggedIn to create their user.
	 */
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = sureWinServer();
		QCardApplication app = QCardApplication.getInstance();
		app.setCityId("105");
		app.setCityName("杭州");
		new Preference(app).setPrivacy(false);
	}

	@After
	public void tearDown() throws Exception {
		AppDriver.quiet();
		// Removes the override that sureWinServer set, so servers started afterwards are not given
		// the edited catalog.
		System.clearProperty("qcard.catalog");
	}

	/** A server whose treasure draws always win (a coupon for T2, an item for T1). */
	static QCardServer sureWinServer() throws Exception {
		// Reads the stock catalog and sets odds 1.0 on the prize of every ad that has one, so each
		// draw wins. Ads without a prize object stay as they are.
		JsonObject c = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement ad : c.getAsJsonArray("ads"))
			if (ad.getAsJsonObject().has("prize")) ad.getAsJsonObject().getAsJsonObject("prize").addProperty("odds", 1.0);
		// The edited JSON goes to a temporary file that is deleted when the JVM exits. The
		// property must point at it before freshServer is called, which is why freshServer comes
		// last.
		File f = File.createTempFile("catalog", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("qcard.catalog", f.getPath());
		return AppDriver.freshServer();
	}

	/**
	 * The list wraps its adapter with header and footer views, so counts and row views come from
	 * the wrapped adapter, leaving out the pull header and the load-more footer.
	 */
	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Assumes a user is logged in. Otherwise the tap starts LoginActivity, the current activity
	 * stays the old tab, and the cast fails.
	 */
	private static MineActivity mineTab(MainActivity main) {
		main.findViewById(R.id.menu_favorite).performClick();
		return (MineActivity) main.getCurrentActivity();
	}

	/**
	 * Sends the favourite-changed broadcast that the Mine tab listens for, with flag 0.
	 */
	private static void changed(Activity a) {
		a.sendBroadcast(new Intent("q_action_favorite_change").putExtra("flag", 0));
	}

	@Test
	public void mineTabShowsFavouritesAndOrdersAndOpensThem() throws Exception {
		// Seeds three favourites and two wins, a coupon from T2 and an item from T1, before the
		// tab opens.
		AppDriver.loggedIn(server, "13800000037");
		QCardHttpApi api = QCardHttpApi.getInstance();
		api.followAd("C000000000000001");
		api.followAd("D000000000000001");
		api.followAd("C000000000000003");
		api.hitTreasure("T000000000000002", "105", "13800000037");
		api.hitTreasure("T000000000000001", "105", "13800000037");
		QCardApplication.getInstance().setCityId("106"); // only C000000000000003 is in city 106
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		MineActivity mine = mineTab(main);
		View root = mine.getWindow().getDecorView();
		// In city 106 only one of the three favourites shows, which proves the waterfall filters
		// by the current city.
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 1, 10000));
		QCardApplication.getInstance().setCityId("105");
		// The city is now 105, so going to orders and back to favourites makes the tab reload, and
		// all three favourites appear.
		mine.findViewById(R.id.my_order).performClick();
		((android.widget.RadioButton) mine.findViewById(R.id.my_favorite)).setChecked(true); // the city changed: reload
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 3, 10000));
		TextView points = (TextView) mine.findViewById(R.id.points);
		// The expected balance is read from the server after both draws rather than computed here.
		String left = String.valueOf(api.getPoints().getPoint());
		assertTrue(AppDriver.waitFor(() -> left.equals(points.getText().toString()), 5000));
		AppDriver.settle(500); // the pull header slides back
		AppDriver.screenshot(main, "mine-favourites");

		// Finds the card whose tag is the D ad and taps it. The opened screen must receive that id
		// as its aid extra.
		CollectionTest.cards(root, new java.util.ArrayList<>()).stream()
				.filter(c -> "D000000000000001".equals(((com.galdemex.qcard.domain.Ad) c.getTag()).getId())).findFirst().get().performClick();
		assertEquals("D000000000000001", shadowOf(mine).getNextStartedActivity().getStringExtra("aid"));

		mine.findViewById(R.id.my_order).performClick();
		ListView list = (ListView) mine.findViewById(R.id.list);
		// The two orders come from the two treasure wins. The hidden footer shows that no further
		// page is expected.
		assertTrue(AppDriver.waitFor(() -> rows(list).getCount() == 2, 10000));
		assertEquals(View.GONE, root.findViewById(R.id.xlistview_footer_content).getVisibility()); // all 2 of 2
		AppDriver.screenshot(main, "mine-orders");
		// Row 0 is the item won last, still waiting for an address, and row 1 is the coupon,
		// already complete, so the list shows the newest order first.
		View item = rows(list).getView(0, null, list), coupon = rows(list).getView(1, null, list);
		assertEquals("请设置收货地址", ((TextView) item.findViewById(R.id.count0)).getText().toString());
		assertEquals("已完成", ((TextView) coupon.findViewById(R.id.count0)).getText().toString());

		// Position 1 is the coupon row. Its MyAd reaches OrderDetailActivity as the serialized
		// myAd extra, with item type R.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(mine).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("R", ((MyAd) detail.getSerializableExtra("myAd")).getItemType());
		mine.findViewById(R.id.setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFavouriteChangeReloadsNowOrWhenTheFavouritesComeBack() throws Exception {
		AppDriver.loggedIn(server, "13800000038");
		QCardHttpApi api = QCardHttpApi.getInstance();
		api.followAd("C000000000000001");
		api.followAd("S000000000000001");
		MineActivity mine = mineTab(AppDriver.start(MainActivity.class, new Intent()));
		View root = mine.getWindow().getDecorView();
		// Two favourites give two cards once the first load ends.
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 2, 10000));

		api.delFollowAd("S000000000000001");
		// While the favourites page is showing, the broadcast reloads it at once, dropping the
		// unfollowed ad.
		changed(mine);
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 1, 10000));

		mine.findViewById(R.id.my_order).performClick();
		ListView list = (ListView) mine.findViewById(R.id.list);
		AppDriver.settle(1000);
		assertEquals(0, rows(list).getCount()); // no orders yet
		api.delFollowAd("C000000000000001");
		// On the orders page the broadcast only marks the favourites stale. The card count stays
		// at 1 until the favourites are shown again, and then the reload takes it to 0.
		changed(mine);
		AppDriver.settle(1000);
		assertEquals(1, CollectionTest.cards(root)); // kept until the favourites show again
		mine.findViewById(R.id.my_favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 0, 10000));
	}

	@Test
	public void loggedOutMineTabAsksForALoginFirst() throws Exception {
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		main.findViewById(R.id.menu_favorite).performClick();
		// A logged-out tap starts LoginActivity for a result instead of switching tabs.
		Intent login = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled log-in leaves the home tab selected.
		shadowOf((Activity) main).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(main.getCurrentActivity() instanceof HomeActivity);

		main.findViewById(R.id.menu_favorite).performClick();
		login = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		// The user is stored before RESULT_OK is delivered, so the Mine tab finds a log-in when it
		// opens.
		AppDriver.loggedIn(server, "13800000039"); // as LoginActivity does
		shadowOf((Activity) main).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertTrue(main.getCurrentActivity() instanceof MineActivity);
	}

	@Test
	public void anOrderWithAnAddressAndNoStatusStillShowsItsRow() {
		// Builds an order by hand with the address flag set and no status, and checks that the row
		// still renders its title when the status is null.
		MyAd ad = new MyAd();
		ad.setTitle("实物奖品");
		ad.setEntityAddress(true); // the server sent no status
		OrderAdapter orders = new OrderAdapter(RuntimeEnvironment.getApplication());
		orders.setData(java.util.Arrays.asList(ad));
		View row = orders.getView(0, null, null);
		assertEquals("实物奖品", ((TextView) row.findViewById(R.id.title)).getText().toString());
	}

	/** Follows the COUNT extra coupons of CollectionTest.serverWithMoreAds as PHONE. */
	private static void follows(String phone, int count) throws Exception {
		// Takes the server from the qcard.test.server property instead of a field, because
		// serverWithMoreAds and freshServer both start new servers in these tests.
		AppDriver.loggedIn((QCardServer) System.getProperties().get("qcard.test.server"), phone);
		// Ids are C plus a 15-digit zero-padded number: a count of 21 gives C000000000000100
		// through C000000000000120.
		for (int i = 0; i < count; i++) QCardHttpApi.getInstance().followAd(String.format("C%015d", 100 + i));
	}

	@Test
	public void aFailedFavouritesPageLoadsOnTheNextScroll() throws Exception {
		CollectionTest.serverWithMoreAds(21);
		follows("13800000040", 21);
		MineActivity mine = AppDriver.start(MineActivity.class, new Intent());
		View root = mine.getWindow().getDecorView();
		WaterFallScrollView scroll = (WaterFallScrollView) mine.findViewById(R.id.waterfall_scroll);
		// The first page holds 20 of the 21 favourites.
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 20, 10000));

		// Stopping a freshly started server leaves none running, so the page-2 request made by the
		// scroll fails.
		AppDriver.freshServer().stop();
		CollectionTest.layout(mine);
		scroll.scrollTo(0, 100000);
		AppDriver.settle(1500); // page 2 fails
		// The new server starts with none of the old data, hence the user and favourites are
		// created again below.
		AppDriver.freshServer();
		follows("13800000040", 21); // the same favourites on the server that is back
		CollectionTest.layout(mine);
		// Scrolling back to the top first makes the second bottom scroll a new scroll event, which
		// asks for page 2 again.
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 100000);
		// 21 cards shows that the failed page was requested again rather than skipped.
		assertTrue(AppDriver.waitFor(() -> CollectionTest.cards(root) == 21, 10000));
	}

	@Test
	public void aDestroyedMineTabKeepsNoReceivers() throws Exception {
		AppDriver.loggedIn(server, "13800000041");
		// setup runs create, start and resume. The extra pause and resume before destroy means
		// receivers registered or removed on those steps are covered too.
		ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class, new Intent()).setup();
		mine.pause().resume().pause().stop().destroy();
		// After destroy, no receiver for the favourite-change or city-change action may remain
		// registered on the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getIntentFilter().hasAction("q_action_favorite_change")
						|| r.getIntentFilter().hasAction("q_action_city_change")));
	}
}
