/*
 * Drives the main screen's tab bar and its back-key exit dialog. Each run starts from
 * WelcomeActivity with privacy off and a stored city, so the welcome flow moves on to
 * MainActivity. The first-run flag set in main() decides two things: whether a guide screen has to
 * be skipped with back, and whether the exit dialog offers the add-shortcut option. click()
 * combines a tap, a settle and a read of the next started activity, so a null result means the tap
 * switched tabs in place instead of launching a screen.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.preference.Preference;

/** Job 5: the tab bar and the exit dialog on the back key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabsTest {
	/**
	 * The Robolectric application, shared by the preferences written in setUp and main() and by
	 * the broadcast checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Every test starts with a fresh server, then writes the preferences the welcome flow
		// reads on its way to MainActivity.
		AppDriver.freshServer();
		Preference pref = new Preference(app);
		pref.setPrivacy(false);
		pref.setCity(new City("105", "杭州"));
	}

	/** The start screen with a stored city: the guide first (skipped with back) on the first run. */
	private MainActivity main(boolean firstRun) throws Exception {
		// Written before the welcome screen starts, so the whole flow sees this run's value.
		new Preference(app).setFirst(firstRun);
		Activity screen = AppDriver.follow(AppDriver.start(WelcomeActivity.class, new Intent()), 10000);
		if (firstRun) {
			// On a first run the flow stops on the guide. One back key-down skips it, and follow()
			// then waits up to five seconds for the next screen.
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen = AppDriver.follow(screen, 5000);
		}
		// If the flow ended anywhere but MainActivity, this cast fails the test with a
		// ClassCastException.
		return (MainActivity) screen;
	}

	/**
	 * Returns the Intent of an activity the tap started, or null if none was started.
	 * getNextStartedActivity also consumes that Intent, so each call sees only what its own tap
	 * started.
	 */
	private static Intent click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// The one-second settle lets posted tab changes and launches run before anything is
		// checked.
		AppDriver.settle(1000);
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	@Test
	public void tabBarSwitchesTabs() throws Exception {
		MainActivity main = main(false);
		assertTrue(main.getCurrentActivity() instanceof HomeActivity);
		// The welfare and treasure tabs swap the embedded activity and start nothing, hence the
		// null Intents.
		assertNull(click(main, R.id.menu_welfare));
		assertTrue(main.getCurrentActivity() instanceof CollectionActivity);
		assertNull(click(main, R.id.menu_treasure));
		assertTrue(main.getCurrentActivity() instanceof TreasureActivity);
		AppDriver.screenshot(main, "main-treasure");
		// With nobody logged in, the favourite tab launches LoginActivity and the scan tab starts
		// a capture screen. Neither changes the current tab, as the last assertion checks.
		assertEquals(LoginActivity.class.getName(), click(main, R.id.menu_favorite).getComponent().getClassName());
		assertEquals("com.google.zxing.client.android.CaptureActivity", click(main, R.id.menu_scan).getComponent().getClassName());
		assertTrue(main.getCurrentActivity() instanceof TreasureActivity);
	}

	/** Back in a tab reaches MainActivity; on the first run the dialog offers the shortcut. */
	@Test
	public void backOffersExitAndShortcutOnFirstRun() throws Exception {
		MainActivity main = main(true);
		// The key goes to the embedded tab's window, so this checks that back pressed inside a tab
		// still reaches MainActivity.
		main.getCurrentActivity().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		AppDriver.screenshot(exit, "main-exit");
		assertEquals(View.VISIBLE, exit.findViewById(R.id.add_shortcut).getVisibility());
		exit.findViewById(R.id.dialog_ok).performClick();
		assertTrue(main.isFinishing());
		// Confirming on a first run sends the launcher's install-shortcut broadcast, and it is the
		// first broadcast sent in this test.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void laterRunsExitWithoutShortcut() throws Exception {
		MainActivity main = main(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, exit.findViewById(R.id.add_shortcut).getVisibility());
		exit.findViewById(R.id.dialog_ok).performClick();
		assertTrue(main.isFinishing());
		// Scans every broadcast, not just the first, so any shortcut request at all fails the
		// test.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
	}
}
