/*
 * Tests choosing the city on first run, reached by starting WelcomeActivity, following to the
 * guide, pressing back and following to CityListActivity. setUp resets the server and sets the
 * privacy preference to false. deviceIn changes the city that the app's location lookup reports,
 * through package metadata. Row 1 of the list is the located city. A supported city opens
 * MainActivity and is stored both in QCardApplication and Preference, while an unsupported one
 * only shows a toast.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.preference.Preference;

/** Job 4: setting the city from the list, the located row, or the located-city switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityTest {
	/**
	 * The Robolectric application, whose shadow records started services and whose package manager
	 * holds the metadata deviceIn edits.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppDriver.freshServer();
		new Preference(app).setPrivacy(false);
	}

	/** Moves the Baidu location stand-in's device to another city. */
	private void deviceIn(String city) {
		// Edits the shadow package manager's stored metadata, so later lookups in the same test
		// see the new city.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("BAIDU_LOCATION_CITY", city);
	}

	/** First run: the start screen fetches the cities, the guide is skipped with back, the city list opens. */
	private CityListActivity cityList() throws Exception {
		// follow waits up to the given time for the next started activity and returns it; back on
		// the guide leads on to the city list.
		Activity guide = AppDriver.follow(AppDriver.start(WelcomeActivity.class, new Intent()), 10000);
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return (CityListActivity) AppDriver.follow(guide, 5000);
	}

	private static void tap(ListView list, String name) {
		// Rows that are not City objects, such as headers, are skipped; the first City with the
		// name is clicked, and the test fails if none is found.
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof City && name.equals(((City) o).getName())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail("no row " + name);
	}

	@Test
	public void pickingACityOnFirstRunOpensTheTabs() throws Exception {
		CityListActivity screen = cityList();
		AppDriver.screenshot(screen, "city-list");
		tap((ListView) screen.findViewById(R.id.list), "南京");
		assertTrue(AppDriver.follow(screen, 3000) instanceof MainActivity);
		assertEquals("201", QCardApplication.getInstance().getCityId());
		assertEquals("南京", new Preference(app).getCity().getName());
	}

	@Test
	public void locatedSupportedCityIsSelected() throws Exception {
		CityListActivity screen = cityList();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Without deviceIn, the located city, 杭州, is supported and chosen by itself, so the screen
		// finishes unaided and opens MainActivity.
		assertTrue(AppDriver.waitFor(() -> screen.isFinishing(), 6000));
		assertEquals("杭州", ((City) list.getItemAtPosition(1)).getName());
		assertEquals("105", QCardApplication.getInstance().getCityId());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locatedUnsupportedCityCannotBePicked() throws Exception {
		deviceIn("上海");
		CityListActivity screen = cityList();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Row 1 fills once location returns; an unsupported located city is shown but cannot be
		// picked, and no city id is set.
		assertTrue(AppDriver.waitFor(() -> "上海".equals(((City) list.getItemAtPosition(1)).getName()), 6000));
		list.performItemClick(null, 1, 1);
		assertEquals(screen.getString(R.string.not_validate_city),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());
		assertFalse(screen.isFinishing());
		assertNull(QCardApplication.getInstance().getCityId());
	}

	@Test
	public void acceptingTheLocatedCityTellsTheTabsItsId() throws Exception {
		deviceIn("南京");
		CityListActivity screen = cityList();
		// The user picks 杭州 while the device is in 南京, which sets up the later offer to switch.
		tap((ListView) screen.findViewById(R.id.list), "杭州");
		MainActivity main = (MainActivity) AppDriver.follow(screen, 3000);
		main.findViewById(R.id.menu_treasure).performClick();
		// Robolectric only records started services, so every recorded one is drained and those
		// with flag 1 are run by hand.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getIntExtra("flag", 0) == 1) {
				Robolectric.buildService(DataService.class, i).create().startCommand(0, 1);
			}
		}
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 6000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppDriver.screenshot(dialog, "city-switch");
		// Accepting the switch sets city 201 in the application; the treasure tab's private
		// mCityId is read by reflection to show it was told too.
		dialog.findViewById(R.id.dialog_ok).performClick();
		AppDriver.settle(500);
		assertEquals("201", QCardApplication.getInstance().getCityId());
		Field cityId = TreasureActivity.class.getDeclaredField("mCityId");
		cityId.setAccessible(true);
		assertEquals("201", cityId.get(main.getCurrentActivity()));
	}
}
