/*
 * Tests the welfare tab's waterfall of benefits, counting the WaterFallItem views in the window to
 * see what was loaded. setUp resets the server, stores city 105 and the server's categories as the
 * start screen would. serverWithMoreAds writes an enlarged catalogue to a temporary file and
 * points the next server at it through the qcard.catalog property, which tearDown clears. Pages
 * hold 20 benefits, and scrolling to the bottom after a manual layout asks for the next page until
 * the total is reached. The title's popup menu filters by category.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.widget.WaterFallItem;
import com.galdemex.qcard.widget.WaterFallScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Job 12: the welfare tab's waterfall of the city's benefits, by category. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.freshServer();
		new Preference(RuntimeEnvironment.getApplication()).setPrivacy(false);
		new Preference(RuntimeEnvironment.getApplication()).setCity(new City("105", "杭州"));
		for (Category c : QCardHttpApi.getInstance().getCategory().getData()) // as the start screen keeps them
			QCardDBApi.getInstance(RuntimeEnvironment.getApplication()).saveCategory(c);
	}

	@After
	public void tearDown() throws Exception {
		AppDriver.quiet();
		System.clearProperty("qcard.catalog");
	}

	/** A server whose catalogue has EXTRA more coupons in city 105. */
	static void serverWithMoreAds(int extra) throws Exception {
		// Every extra ad is a deep copy of the first with a new id and title; for i = 0 the id is
		// C000000000000100 and the title ends in 0.
		JsonObject c = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray ads = c.getAsJsonArray("ads");
		JsonObject model = ads.get(0).getAsJsonObject();
		for (int i = 0; i < extra; i++) {
			JsonObject ad = model.deepCopy();
			ad.addProperty("id", String.format("C%015d", 100 + i));
			ad.addProperty("title", "加盟店优惠券" + i);
			ads.add(ad);
		}
		// The file is deleted when the JVM exits; the property must be set before freshServer so
		// the new server reads it.
		File f = File.createTempFile("catalog", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("qcard.catalog", f.getPath());
		AppDriver.freshServer();
	}

	static int cards(View v) {
		return cards(v, new ArrayList<WaterFallItem>()).size();
	}

	/** The cards shown, column by column. */
	static List<WaterFallItem> cards(View v, List<WaterFallItem> into) {
		// Depth-first over children in order; a WaterFallItem is collected without looking inside
		// it, so cards are listed column by column.
		if (v instanceof WaterFallItem) into.add((WaterFallItem) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cards(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	/** Lays the screen out at 480x800, as a draw would. */
	static void layout(Activity a) {
		// With frames paused nothing else lays the views out, so the scroll view has no size for
		// scrollTo until this runs.
		View d = a.getWindow().getDecorView();
		d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 480, 800);
	}

	private static CollectionActivity collection(String cityId) {
		// The city id is set before the screen starts, and frames are paused so layout happens
		// only through layout.
		QCardApplication.getInstance().setCityId(cityId);
		ShadowChoreographer.setPaused(true);
		return AppDriver.start(CollectionActivity.class, new Intent());
	}

	/** Picks CATEGORY from the title's menu; returns the menu's size. */
	private static int pick(Activity screen, String category) {
		// Clicking the title opens a popup whose tracks children are category labels; clicking the
		// match must close the popup.
		screen.findViewById(R.id.title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++)
			if (((TextView) tracks.getChildAt(i)).getText().toString().equals(category))
				tracks.getChildAt(i).performClick();
		assertFalse(popup.isShowing());
		return tracks.getChildCount();
	}

	@Test
	public void welfareTabShowsTheCityBenefitsByCategoryAndOpensOne() throws Exception {
		// Not a first run, so WelcomeActivity leads straight to MainActivity without the guide.
		new Preference(RuntimeEnvironment.getApplication()).setFirst(false);
		MainActivity main = (MainActivity) AppDriver.follow(AppDriver.start(WelcomeActivity.class, new Intent()), 10000);
		main.findViewById(R.id.menu_welfare).performClick();
		CollectionActivity welfare = (CollectionActivity) main.getCurrentActivity();
		// The stock catalogue has 9 benefits in city 105.
		assertTrue(AppDriver.waitFor(() -> cards(welfare.getWindow().getDecorView()) == 9, 10000));
		AppDriver.screenshot(main, "mine-collection");

		assertEquals(4, pick(welfare, "折扣")); // 全部 and the stored C, S, D
		assertTrue(AppDriver.waitFor(() -> cards(welfare.getWindow().getDecorView()) == 2, 10000));
		assertEquals("折扣", ((TextView) welfare.findViewById(R.id.title)).getText().toString());

		// The first card opens AdDetailActivity with that benefit's id as the "aid" extra.
		cards(welfare.getWindow().getDecorView(), new ArrayList<WaterFallItem>()).get(0).performClick();
		Intent open = shadowOf(welfare).getNextStartedActivity();
		assertEquals(AdDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("D000000000000001", open.getStringExtra("aid"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheTotal() throws Exception {
		serverWithMoreAds(12); // 21 benefits in all: a full page of 20, then 1
		CollectionActivity welfare = collection("105");
		View root = welfare.getWindow().getDecorView();
		WaterFallScrollView scroll = (WaterFallScrollView) welfare.findViewById(R.id.waterfall_scroll);
		assertTrue(AppDriver.waitFor(() -> cards(root) == 20, 10000));

		// Scrolling far past the end after a layout reaches the bottom, which requests page 2.
		layout(welfare);
		scroll.scrollTo(0, 100000);
		AppDriver.screenshot(welfare, "mine-collection-more");
		assertTrue(AppDriver.waitFor(() -> cards(root) == 21, 10000));
		// The third child of the scroll content is the footer, hidden once all 21 are shown.
		View footer = ((ViewGroup) scroll.getChildAt(0)).getChildAt(2);
		assertEquals(View.GONE, footer.getVisibility());
		// Scrolling to the end again after reaching the total loads nothing more; the count stays
		// at 21.
		layout(welfare);
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 100000);
		AppDriver.settle(1000);
		assertEquals(21, cards(root));
		// The last copy, numbered 11, arrived with page 2.
		assertTrue(cards(root, new ArrayList<WaterFallItem>()).stream().anyMatch(c -> "加盟店优惠券11".equals(((Ad) c.getTag()).getTitle())));
	}

	@Test
	public void failedLoadRetriesAndAnEmptyCategoryStillShowsTheNextError() throws Exception {
		// A started and then stopped server makes the first load fail and shows the error view.
		AppDriver.freshServer().stop();
		CollectionActivity welfare = collection("106");
		View root = welfare.getWindow().getDecorView();
		View error = welfare.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(welfare, "mine-collection-error");

		AppDriver.freshServer();
		welfare.findViewById(R.id.try_again).performClick();
		assertTrue(AppDriver.waitFor(() -> cards(root) == 1, 10000)); // city 106 has one benefit
		assertEquals(View.GONE, error.getVisibility());

		pick(welfare, "时尚"); // none in city 106
		assertTrue(AppDriver.waitFor(() -> cards(root) == 0, 10000));
		AppDriver.settle(500);
		// An empty category is not an error, so the error view stays hidden.
		assertEquals(View.GONE, error.getVisibility());

		// With the server down again, a refresh brings the error view and its retry button back.
		AppDriver.freshServer().stop();
		welfare.findViewById(R.id.refresh).performClick();
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, welfare.findViewById(R.id.try_again).getVisibility());
	}

	@Test
	public void aFailedNextPageLoadsOnTheNextScroll() throws Exception {
		serverWithMoreAds(12);
		CollectionActivity welfare = collection("105");
		View root = welfare.getWindow().getDecorView();
		WaterFallScrollView scroll = (WaterFallScrollView) welfare.findViewById(R.id.waterfall_scroll);
		assertTrue(AppDriver.waitFor(() -> cards(root) == 20, 10000));

		// Page 2 is requested while no server is running, so it fails.
		AppDriver.freshServer().stop();
		layout(welfare);
		scroll.scrollTo(0, 100000);
		AppDriver.settle(1500); // page 2 fails
		AppDriver.freshServer();
		layout(welfare);
		// Scrolling away and back to the end asks for page 2 again, which now succeeds.
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 100000);
		assertTrue(AppDriver.waitFor(() -> cards(root) == 21, 10000));
	}
}
