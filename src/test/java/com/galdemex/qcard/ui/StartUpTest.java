/*
 * Tests what WelcomeActivity does at launch: it fetches the version and caches, shows a retry view
 * when that fails, silently logs a stored user back in, and routes to the guide, the city list or
 * the main screen. State between tests lives in Preference and in the static QCardDBApi, so tables
 * are emptied before each test and each test sets the preferences it needs. The next screen is
 * read from the shadow's started-activity record, either polled with nextScreen or followed with
 * AppDriver.follow.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;

/** Job 1: the start from WelcomeActivity, its retry view, the silent re-login and the route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

	private static Preference pref() {
		// A new Preference over the application context is built on every call, so nothing is held
		// between calls.
		return new Preference(QCardApplication.getAppContext());
	}

	private static void storeCity() {
		// City id "1" plus first=false is the stored state that the route test shows sends Welcome
		// to MainActivity with cityId "1".
		City city = new City();
		city.setId("1");
		city.setName("杭州");
		pref().setFirst(false);
		pref().setCity(city);
	}

	/** The database helper is a static singleton that outlives each test's app: empty it. */
	@Before
	public void emptyTables() {
		QCardDBApi db = QCardDBApi.getInstance(QCardApplication.getAppContext());
		for (String table : new String[] { "user", "city", "category" }) {
			db.clearTable(table);
		}
	}

	/** The screen {@code from} opens, waited for but not started. */
	private static Intent nextScreen(Activity from) {
		// A one-element array lets the lambda keep the intent it took, because captured locals
		// must be effectively final.
		Intent[] next = new Intent[1];
		// The waitFor result is ignored: if nothing starts within 10 s, null is returned and
		// nextScreenName throws NullPointerException.
		AppDriver.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	private static String nextScreenName(Activity from) {
		return nextScreen(from).getComponent().getClassName();
	}

	@Test
	public void firstRunFillsTheCachesAndOpensTheGuide() throws Exception {
		AppDriver.freshServer();
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		AppDriver.screenshot(welcome, "5a-welcome");
		// With nothing stored, the first run goes to HelpGuideActivity with the "first" extra set
		// to true.
		Activity next = AppDriver.follow(welcome, 10000);
		assertEquals(HelpGuideActivity.class, next.getClass());
		assertTrue(next.getIntent().getBooleanExtra("first", false));
		QCardDBApi db = QCardDBApi.getInstance(next);
		// The city list for 2 and the category list are filled, and the city version is saved as
		// "1".
		assertFalse(db.getCityList(2).getData().isEmpty());
		assertFalse(db.getCategoryList().getData().isEmpty());
		assertEquals("1", pref().getCityVersion());
	}

	@Test
	public void failedVersionCallShowsRetryAndTryAgainGoesOn() throws Exception {
		// The server is stopped before Welcome starts, so the version call fails.
		AppDriver.freshServer().stop();
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		View tryView = welcome.findViewById(R.id.try_view);
		assertTrue(AppDriver.waitFor(() -> tryView.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(welcome, "5a-retry");
		// A new server is up before try_again, so the retry can succeed.
		AppDriver.freshServer();
		welcome.findViewById(R.id.try_again).performClick();
		// The tap hides the retry view at once, before the new call returns.
		assertEquals(View.GONE, tryView.getVisibility());
		assertEquals(HelpGuideActivity.class, AppDriver.follow(welcome, 10000).getClass());
	}

	@Test
	public void storedUserIsLoggedInAgainWithoutADialog() throws Exception {
		AppDriver.freshServer();
		// The account is registered on the server first, so the stored credentials are valid.
		assertTrue(QCardHttpApi.getInstance().registerEmail("li@example.com", "secret1", "Li").isState());
		User stored = new User();
		stored.setId("1");
		stored.setUsername("li@example.com");
		stored.setPassword("secret1");
		// The saved user carries its password, which Welcome uses to log in without a dialog.
		QCardDBApi.getInstance(QCardApplication.getAppContext()).saveUser(stored);
		storeCity();
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		assertEquals(MainActivity.class.getName(), nextScreenName(welcome));
		assertTrue(QCardApplication.getInstance().isLogin());
		// the token set is the one the server gave: an account call with it succeeds
		assertTrue(QCardHttpApi.getInstance().getBasicUserInfo().isState());
	}

	@Test
	public void wrongStoredPasswordStillGoesOnLoggedOut() throws Exception {
		AppDriver.freshServer();
		User stored = new User();
		// No such account is registered, so the login fails, yet the route still goes to
		// MainActivity.
		stored.setUsername("nobody@example.com");
		stored.setPassword("secret1");
		QCardDBApi.getInstance(QCardApplication.getAppContext()).saveUser(stored);
		storeCity();
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		assertEquals(MainActivity.class.getName(), nextScreenName(welcome));
		assertFalse(QCardApplication.getInstance().isLogin());
	}

	@Test
	public void routeFollowsTheStoredCity() throws Exception {
		AppDriver.freshServer();
		// With first=false but no stored city, Welcome opens CityListActivity with "first" set to
		// true.
		pref().setFirst(false);
		Intent next = nextScreen(AppDriver.start(WelcomeActivity.class, new Intent()));
		assertEquals(CityListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first", false));

		// Preferences persist within this test, so storing a city and starting Welcome again
		// routes to MainActivity.
		storeCity();
		assertEquals(MainActivity.class.getName(), nextScreenName(AppDriver.start(WelcomeActivity.class, new Intent())));
		assertEquals("1", QCardApplication.getInstance().getCityId());
	}
}
