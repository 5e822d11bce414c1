/*
 * Drives the home tab against a fresh server set to city 105. It waits for the list, taps the
 * banner and a row, and checks which screen and id each one opens. It also covers pull-to-refresh
 * and a failed load that is retried. The list wraps its row adapter in a HeaderViewListAdapter, so
 * row counts are read from the wrapped adapter, and tap positions are offset by the header count.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.widget.ViewFlow;

/** Job 11: the home tab's banner and list, against the replacement server (catalog "home"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.freshServer();
		QCardApplication app = QCardApplication.getInstance();
		app.setCityId("105");
		app.setCityName("杭州");
		// The privacy flag is turned off, so MainActivity does not open the notice over the tabs.
		new Preference(app).setPrivacy(false);
		// Frames only when a test draws (screenshots): a setup() once kept drawing animation frames
		// without end while the clock stood still.
		ShadowChoreographer.setPaused(true);
	}

	private static ListAdapter rows(ListView list) {
		// The cast fails until the list is wrapped, which is why loaded() checks the adapter's
		// type before calling this.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static ListView loaded(HomeActivity home) {
		ListView list = (ListView) home.findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& rows(list) != null && rows(list).getCount() > 0, 10000));
		return list;
	}

	private static void tapRow(ListView list, int row) {
		// Header views come first among the list positions, so row 0 sits at the header count.
		int position = list.getHeaderViewsCount() + row;
		list.performItemClick(null, position, position);
	}

	private static Intent next(HomeActivity home) {
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeTabShowsBannerAndListAndOpensAnItem() throws Exception {
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		ListView list = loaded(home);
		ViewFlow banner = (ViewFlow) home.findViewById(R.id.gallery);
		AppDriver.screenshot(main, "home");

		// The banner adapter's count divided by 1000, using integer division, must give 2, and the
		// list holds the other 3 rows.
		assertEquals(2, banner.getAdapter().getCount() / 1000); // list_top_count 2 of 5 items
		assertEquals(3, rows(list).getCount());
		banner.getSelectedView().performClick();
		Intent lottery = next(home);
		assertEquals(LotteryActivity.class.getName(), lottery.getComponent().getClassName());
		// The first banner item opens LotteryActivity with its id in the aid extra.
		assertEquals("T000000000000001", lottery.getStringExtra("aid"));
		tapRow(list, 0);
		Intent ad = next(home);
		assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("D000000000000001", ad.getStringExtra("aid"));
	}

	@Test
	public void diceLinkOpensTheDiceGame() throws Exception {
		HomeActivity home = AppDriver.start(HomeActivity.class, new Intent());
		loaded(home);
		ViewFlow banner = (ViewFlow) home.findViewById(R.id.gallery);

		// Selecting a far position lands on the second banner item, whose link must open the dice
		// game.
		banner.setSelection(101); // the second banner item: dicedetail
		banner.getSelectedView().performClick();
		assertEquals(DiceActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void pullDownReloadsTheList() throws Exception {
		HomeActivity home = AppDriver.start(HomeActivity.class, new Intent());
		ListView list = loaded(home);
		ListAdapter first = rows(list);

		// A drag straight down from y 100 to y 400, with every event stamped at the same time t.
		// It must start a reload, which shows up as a new row adapter.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// The check compares identity, so the reload must install a new adapter, still with 3
		// rows.
		assertTrue(AppDriver.waitFor(() -> rows(list) != first, 10000));
		assertEquals(3, rows(list).getCount());
	}

	@Test
	public void failedLoadShowsErrorAndTryAgainReloads() throws Exception {
		// With the server stopped at once, the first load must show both the error view and try
		// again.
		AppDriver.freshServer().stop();
		HomeActivity home = AppDriver.start(HomeActivity.class, new Intent());
		View error = home.findViewById(R.id.q_error);
		View tryAgain = home.findViewById(R.id.try_again);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, tryAgain.getVisibility());
		AppDriver.screenshot(home, "home-error");

		// A new server starts before try again is tapped; the reload must hide the error and bring
		// back 3 rows.
		AppDriver.freshServer();
		tryAgain.performClick();
		ListView list = loaded(home);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(3, rows(list).getCount());
	}
}
