/*
 * Covers logging out from the settings list, and cancelling it. Setup gives each test a fresh
 * server, a stored city, the privacy setting off and an empty user table, and each test then logs
 * a user in through AppDriver. Rows are found by their Item id, not by position, and clicked
 * through ListView's item-click path, so the settings screen's own listener runs. After logout the
 * test checks the app session, the stored user and MainActivity's reaction together.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Item;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;

/** Job 32 (log out from the settings list) and the settings rows of jobs 33-36 and 42-45. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private final QCardApplication app = QCardApplication.getInstance();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		Preference pref = new Preference(app);
		pref.setPrivacy(false);
		pref.setCity(new City("105", "杭州"));
		app.setCityId("105");
		app.setCityName("杭州");
		QCardDBApi.getInstance(app).clearTable("user"); // the database outlives a test
	}

	/** The row whose Item has this id, clicked as the list does. */
	static void tapRow(ListView list, int itemId) {
		// Each row view is built through the adapter with a null convertView, and its position is
		// passed as both position and id; if no Item has the id, the test fails naming it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Item) list.getAdapter().getItem(i)).getId() == itemId) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		fail("no row " + itemId);
	}

	static boolean hasRow(ListView list, int itemId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Item) list.getAdapter().getItem(i)).getId() == itemId) return true;
		return false;
	}

	@Test
	public void logoutFromSettingsEndsSessionAndMainGoesHome() throws Exception {
		AppDriver.loggedIn(server, "13800000001");
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		main.findViewById(R.id.menu_treasure).performClick();
		// Gives the tab switch time to finish before the current screen is checked.
		AppDriver.settle(500);
		assertTrue(main.getCurrentActivity() instanceof TreasureActivity);
		// Drains every service intent started so far, so the next getNextStartedService after
		// logout returns the one logout caused.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		SettingActivity settings = AppDriver.start(SettingActivity.class, new Intent());
		ListView list = (ListView) settings.findViewById(R.id.list);
		// The label of the row at adapter position 1 holds the logged-in user's nickname as the
		// server returned it.
		TextView nick = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.label);
		assertEquals("u0001", nick.getText().toString());
		AppDriver.screenshot(settings, "settings-list");

		// Item id 0 is the logout row, and it opens a confirm dialog instead of logging out at
		// once.
		tapRow(list, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.logout_client), ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		AppDriver.screenshot(dialog, "settings-logout");
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Logout finishes the screen asynchronously, so this waits up to 10 s.
		assertTrue(AppDriver.waitFor(settings::isFinishing, 10000));

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertFalse(app.isLogin());
		assertNull(app.getCurrentUser());
		assertNull(app.getToken());
		assertNull(QCardDBApi.getInstance(app).getUser());
		// MainActivity heard q_action_logout: back to home, and DataService(3) stops the ticket.
		assertTrue(main.getCurrentActivity() instanceof HomeActivity);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DataService.class.getName(), service.getComponent().getClassName());
		// getIntExtra falls back to 0 when the extra is missing, so 3 proves the flag was set.
		assertEquals(3, service.getIntExtra("flag", 0));
	}

	@Test
	public void cancellingTheLogoutDialogKeepsTheSession() throws Exception {
		AppDriver.loggedIn(server, "13800000002");
		SettingActivity settings = AppDriver.start(SettingActivity.class, new Intent());
		tapRow((ListView) settings.findViewById(R.id.list), 0);
		// Cancel closes the dialog only: the screen stays open, and the session and stored user
		// remain.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		AppDriver.settle(500);
		assertFalse(settings.isFinishing());
		assertTrue(app.isLogin());
		assertNotNull(QCardDBApi.getInstance(app).getUser());
	}
}
