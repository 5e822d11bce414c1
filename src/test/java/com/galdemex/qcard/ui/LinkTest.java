/*
 * Checks how a custom-scheme link handed to WelcomeActivity reaches MainActivity, and which screen
 * that opens next. setUp gives each test a fresh server, an empty user table and the same stored
 * preferences: not first run, privacy off and a city chosen. Links that carry a token exercise the
 * login side. ticketOf makes a server ticket for a new user and then logs out, and the tests check
 * who ends up logged in and whether a switch-account dialog is asked. Opened screens are read from
 * the application shadow's started-activity queue, polled with AppDriver.waitFor.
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
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;

/** Job 6: a fenzhongpaipai:// link through WelcomeActivity to what MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {
	/**
	 * The Robolectric application, whose shadow holds the queue of started activities that
	 * opened() drains.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		// No stored user, so a link without a token starts logged out; refusedTokenOpensNothing
		// relies on that.
		QCardDBApi.getInstance(app).clearTable("user");
		Preference pref = new Preference(app);
		pref.setFirst(false);
		pref.setPrivacy(false);
		pref.setCity(new City("105", "杭州"));
	}

	/** Opens LINK (none when null) as Android does and returns the MainActivity it leads to. */
	private MainActivity open(String link) throws Exception {
		// With null the intent has the VIEW action but no data, which the tests use as a plain
		// start; the cast fails if follow returns a screen of another type.
		Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
		return (MainActivity) AppDriver.follow(AppDriver.start(WelcomeActivity.class, intent), 10000);
	}

	/** The screen opened next, waited for up to MS; null when none. */
	private Intent opened(long ms) {
		// A one-slot array lets the lambda keep what it pulled; each poll removes one intent from
		// the queue, so the intent that ends the wait is the one returned, and later calls see
		// only newer starts.
		Intent[] next = new Intent[1];
		AppDriver.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
		return next[0];
	}

	/**
	 * Set by ticketOf to the id of the ticket's user, so tests can compare it with whoever is
	 * logged in after the link.
	 */
	private String ticketUid;

	/** A service ticket of a new user PHONE (id in ticketUid); nobody stays logged in. */
	private String ticketOf(String phone) throws Exception {
		// The ticket is fetched while this user is logged in, then the user is logged out, so a
		// link must log them back in by the ticket alone.
		ticketUid = AppDriver.loggedIn(server, phone).getId();
		String ticket = QCardHttpApi.getInstance().getTicket().getResult();
		QCardApplication.getInstance().doLogout();
		return ticket;
	}

	private static String uid() {
		// Id of the user QCardApplication now holds as current.
		return QCardApplication.getInstance().getCurrentUser().getId();
	}

	@Test
	public void linksOpenTheirPageOrTabOnce() throws Exception {
		// The first query part is the page id and from=push is an extra parameter; the detail page
		// must receive that id as its aid extra.
		open("fenzhongpaipai://welfaredetail?D000000000000001&from=push");
		Intent page = opened(3000);
		assertEquals(AdDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("D000000000000001", page.getStringExtra("aid"));
		// handled once: the next start of the app opens nothing
		assertTrue(open(null).getCurrentActivity() instanceof HomeActivity);
		assertNull(opened(1000));

		// A list target opens a tab inside MainActivity rather than a separate screen, so it is
		// checked through MainActivity's current activity.
		assertTrue(open("fenzhongpaipai://treasurelist?").getCurrentActivity() instanceof TreasureActivity);
		// an unknown target leaves the home tab and opens nothing
		assertTrue(open("fenzhongpaipai://nosuchpage?1").getCurrentActivity() instanceof HomeActivity);
		assertNull(opened(1000));
	}

	@Test
	public void tokenLogsItsUserInThenOpensTheOrder() throws Exception {
		// The ticket's user is logged out at this point, so the order opens only after the token
		// login succeeds; its id 5 comes from the first query part.
		String ticket = ticketOf("13800000002");
		open("fenzhongpaipai://orderdetail?5&token=" + ticket);
		Intent page = opened(10000);
		assertEquals(OrderDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("5", page.getStringExtra("orderId"));
		assertEquals(ticketUid, uid());
		// kept so that the next start logs in with the same ticket
		assertEquals(ticket, QCardDBApi.getInstance(app).getUser().getPassword());
	}

	@Test
	public void refusedTokenOpensNothing() throws Exception {
		// The server refuses this ticket; with nobody logged in, the toast names the invalid
		// credential and nobody is logged in afterwards.
		open("fenzhongpaipai://welfaredetail?D000000000000001&token=ST-none");
		assertNull(opened(3000));
		assertEquals("登录凭证无效", ShadowToast.getTextOfLatestToast());
		assertFalse(QCardApplication.getInstance().isLogin());

		// The same refused ticket while someone is logged in gives the generic data-error toast
		// instead and leaves that user logged in.
		String mine = AppDriver.loggedIn(server, "13800000001").getId();
		open("fenzhongpaipai://welfaredetail?D000000000000001&token=ST-none");
		assertNull(opened(3000));
		assertEquals(app.getString(R.string.get_data_error), ShadowToast.getTextOfLatestToast());
		assertEquals(mine, uid());
	}

	/**
	 * Waits up to 10 s until the latest dialog has a cancel button, which passes over any dialog
	 * without one, then checks that its text is the change-account prompt.
	 */
	private Dialog switchDialog() {
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel) != null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.change_account), ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		return dialog;
	}

	@Test
	public void otherUsersTokenSwitchesAccountWhenAccepted() throws Exception {
		// The ticket belongs to a different user from the one logged in, so the app asks before
		// switching; accepting logs in the ticket's user and only then opens the page.
		String ticket = ticketOf("13800000002");
		AppDriver.loggedIn(server, "13800000001");
		open("fenzhongpaipai://welfaredetail?D000000000000001&token=" + ticket);
		Dialog dialog = switchDialog();
		AppDriver.screenshot(dialog, "push-switch-account");
		dialog.findViewById(R.id.dialog_ok).performClick();
		Intent page = opened(10000);
		assertEquals(AdDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ticketUid, uid());
	}

	@Test
	public void declinedSwitchKeepsTheUserAndSkipsTheOrder() throws Exception {
		String ticket = ticketOf("13800000002");
		String mine = AppDriver.loggedIn(server, "13800000001").getId();
		open("fenzhongpaipai://orderdetail?7&token=" + ticket);
		// Declining keeps the current user, and no screen opens within 1 s.
		switchDialog().findViewById(R.id.dialog_cancel).performClick();
		assertNull(opened(1000));
		assertEquals(mine, uid());
		// the user's own ticket opens the order without asking
		String own = QCardHttpApi.getInstance().getTicket().getResult();
		open("fenzhongpaipai://orderdetail?7&token=" + own);
		// The order id 7 reaches OrderDetailActivity, and the logged-in user is unchanged.
		assertEquals("7", opened(5000).getStringExtra("orderId"));
		assertEquals(mine, uid());
	}
}
