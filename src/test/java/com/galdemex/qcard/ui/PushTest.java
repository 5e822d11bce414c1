/*
 * Covers the push paths. Payload broadcasts become notifications or direct navigation. The SDK's
 * popup and web screens send reports. The client id is registered with the server. An announcement
 * is shown once after a log-in. sdk() imitates the SDK by broadcasting a local action with an
 * action code, 10001 for a payload and 10002 for a client id, and then settling. setUp gives every
 * test a fresh server, an empty user table, and preferences past the first run with a city set, so
 * the welcome flow moves on to MainActivity. Client-id progress is read back as a status number
 * from Preference, and the server's record for an id through server.device.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;
import com.igexin.sdk.GexinMainService;
import com.igexin.sdk.GexinSdkActivity;

import unnamed.PopupBean;
import unnamed.PopupButton;
import unnamed.PopupWebBean;

/**
 * Jobs 7, 8 and 10: push messages (GexinSdkMsgReceiver, GexinSdkActivity), the push client id's
 * registration, and the announcement shown after a log-in (DataService flag 2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the application context; tests read the stored client id and its status from it.
	 */
	private final Preference pref = new Preference(app);
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		// Emptying the user table makes every test start logged out.
		QCardDBApi.getInstance(app).clearTable("user");
		pref.setFirst(false);
		pref.setPrivacy(false);
		pref.setCity(new City("105", "杭州"));
	}

	/** Delivers an SDK broadcast (action 10001 or 10002) to the app, as the push SDK does. */
	private void sdk(int action, String key, Object value) {
		// setPackage keeps the broadcast to this app's own receivers.
		Intent i = new Intent("com.igexin.sdk.action.local").setPackage(app.getPackageName()).putExtra("action", action);
		// Only String and byte[] values are attached. A null value adds no extra, which is how a
		// missing payload is sent.
		if (value instanceof String) i.putExtra(key, (String) value);
		if (value instanceof byte[]) i.putExtra(key, (byte[]) value);
		app.sendBroadcast(i);
		// The settle lets the receiver, and anything it posts to the main looper, run.
		AppDriver.settle(300);
	}

	private void push(String payload) {
		// Text is sent as UTF-8 bytes, and null stays null so that the no-payload case can be
		// tested.
		sdk(10001, "payload", payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private MainActivity main(Intent welcome) throws Exception {
		// Starts the welcome screen with the given intent and waits up to ten seconds for it to
		// hand over to MainActivity.
		return (MainActivity) AppDriver.follow(AppDriver.start(WelcomeActivity.class, welcome), 10000);
	}

	// ---------------------------------------------------------------- job 7: messages

	@Test
	public void pushWhileClosedPostsANotificationThatOpensItsLink() throws Exception {
		push("{\"msg\":\"火锅套餐今天五折\",\"url\":\"fenzhongpaipai://welfaredetail?D000000000000001\"}");
		// With no screen open, the payload becomes a notification carrying the msg text.
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("火锅套餐今天五折", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// the tap: WelcomeActivity with the link, then MainActivity opens the benefit
		main(shadowOf(n.contentIntent).getSavedIntent());
		// The link's query is the ad id, which MainActivity passes to AdDetailActivity as aid.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(AdDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("D000000000000001", page.getStringExtra("aid"));
	}

	@Test
	public void eachNotificationKeepsItsOwnTap() throws Exception {
		push("{\"msg\":\"第一条\"}");
		push("{\"msg\":\"第二条\"}");
		List<Notification> all = notifications().getAllNotifications();
		assertEquals(2, all.size());
		for (Notification n : all) {
			// Both taps must still open the welcome screen, showing that the second notification
			// left the first one's intent usable.
			n.contentIntent.send(); // a canceled one-shot intent throws here
			assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void pushWhileOpenGoesStraightToItsLink() throws Exception {
		main(new Intent());
		push("{\"msg\":\"积分夺宝开始了\",\"url\":\"fenzhongpaipai://treasurelist?\"}");
		// While MainActivity runs, no notification is posted; MainActivity is started again with
		// the link instead.
		assertEquals(0, notifications().size());
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		// Starting MainActivity with that intent opens the treasure tab the link names.
		MainActivity second = AppDriver.start(MainActivity.class, again);
		assertTrue(second.getCurrentActivity() instanceof TreasureActivity);
	}

	@Test
	public void pushWithoutATextShowsNothing() throws Exception {
		// A null payload, an empty one, non-JSON, a url without msg, and an empty msg all have no
		// text to show.
		for (String payload : new String[] { null, "", "no json", "{\"url\":\"fenzhongpaipai://hot?\"}", "{\"msg\":\"\"}" }) {
			push(payload);
		}
		assertEquals(0, notifications().size());
		// Nothing is started either, not even for the payload that carries a url.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The extras GexinSdkActivity reads; each test adds its own popup or web content.
	 */
	private static Intent sdkScreen(String action, String msgId) {
		return new Intent(RuntimeEnvironment.getApplication(), GexinSdkActivity.class).putExtra("action", action)
				.putExtra("msgid", msgId).putExtra("groupid", "g1").putExtra("doactionid", "1").putExtra("jsonobjstr", "{}");
	}

	/** The reports (broadcasts named by the package) the SDK screen sent: their next action ids. */
	private int[] reports() {
		// Reports are the broadcasts whose action equals the package name. A missing nextActionId
		// counts as 0.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> app.getPackageName().equals(i.getAction()))
				.mapToInt(i -> i.getIntExtra("nextActionId", 0)).toArray();
	}

	@Test
	public void sdkPopupReportsTheButtonChosenOrItsDefaultAction() throws Exception {
		List<PopupButton> buttons = Arrays.asList(new PopupButton("去看看", "2"), new PopupButton("以后再说", "3"));
		byte[] png = app.getResources().openRawResource(R.drawable.qcard_icon).readAllBytes();
		// The app icon, Base64-encoded, is used as the popup image.
		Intent intent = sdkScreen("popup", "m1").putExtra("img", Base64.encodeToString(png, 0)).putExtra("imgname", "q.png")
				.putExtra("popupBean", new PopupBean("新福利", "咖啡馆十元券今天免费领", buttons));
		ActivityController<GexinSdkActivity> screen = Robolectric.buildActivity(GexinSdkActivity.class, intent).setup();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("咖啡馆十元券今天免费领", shadowOf(popup).getMessage().toString());
		// The second button goes to the neutral slot.
		assertEquals("以后再说", popup.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		AppDriver.screenshot(popup, "push-popup");
		popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs whatever the click posted before checking that the screen finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
		// The report goes out on pause, and it carries the chosen button's id, 3.
		screen.pause();
		assertArrayEquals(new int[] { 3 }, reports());

		// Back closes it; the pause then reports the message's own action
		screen = Robolectric.buildActivity(GexinSdkActivity.class, intent.putExtra("img", "")).setup();
		// An empty img extra gives a popup without an image.
		popup = ShadowAlertDialog.getLatestAlertDialog();
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
		screen.pause();
		// Reports build up across both screens: 3 from the first, then the message's own
		// doactionid, 1, from this one.
		assertArrayEquals(new int[] { 3, 1 }, reports());
	}

	@Test
	public void sdkPopupShowsOnceWhenItsScreenComesBack() throws Exception {
		Intent intent = sdkScreen("popup", "m3").putExtra("img", "")
				.putExtra("popupBean", new PopupBean("新福利", "今天免费领", Arrays.asList(new PopupButton("去看看", "2"))));
		ActivityController<GexinSdkActivity> screen = Robolectric.buildActivity(GexinSdkActivity.class, intent).setup();
		// A full stop and restart cycle must not show the popup a second time.
		screen.pause().stop().restart().start().resume();
		// Exactly one dialog must still be showing after the screen comes back.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void sdkWebMessageLoadsItsOwnOrTheSdksUrl() throws Exception {
		String sdkUrl = "http://127.0.0.1:18080/help/gethelp.html", own = "http://127.0.0.1:18080/web/m/C000000000000001";
		// The popupWebBean's flag picks the page: true loads its own URL, false loads the url
		// extra.
		for (boolean custom : new boolean[] { true, false }) {
			GexinSdkActivity web = AppDriver.start(GexinSdkActivity.class, sdkScreen("popupweb", "m2").putExtra("url", sdkUrl)
					.putExtra("popupWebBean", new PopupWebBean(own, custom)));
			assertEquals(custom ? own : sdkUrl, shadowOf(GexinSdkActivity.getWebView(web)).getLastLoadedUrl());
		}
	}

	// ---------------------------------------------------------------- job 8: client id

	@Test
	public void bootStartsTheSdkWhoseClientIdTheServerKeeps() throws Exception {
		// The boot broadcast must start the SDK's main service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		AppDriver.settle(300);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GexinMainService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built and given a
		// start command here.
		Robolectric.buildService(GexinMainService.class, service).create().startCommand(0, 1);
		// Once status 2 is reached, the server holds the id with the app's name and no user bound.
		assertTrue(AppDriver.waitFor(() -> pref.getClientIdStatus() == 2, 5000));
		assertArrayEquals(new String[] { "qcard", null }, server.device(pref.getClientId()));
	}

	private void clientId(String cid) {
		// Sends the id with action 10002, then waits 1.5 seconds more for the registration
		// request.
		sdk(10002, "clientid", cid);
		AppDriver.settle(1500);
	}

	@Test
	public void clientIdIsSentAgainOnlyWhenNewOrUnconfirmed() throws Exception {
		// An empty id is stored exactly as received.
		clientId("");
		assertEquals("", pref.getClientId());
		// With the server down, cid1 is kept at status 1. Sending the same id again once a server
		// runs moves it to status 2.
		server.stop();
		clientId("cid1");
		assertEquals(1, pref.getClientIdStatus());
		server = AppDriver.freshServer();
		clientId("cid1");
		assertEquals(2, pref.getClientIdStatus());
		String uid = AppDriver.loggedIn(server, "13800000001").getId();
		// An id already confirmed is not sent again after a log-in: the server's record for cid1
		// still has no user.
		clientId("cid1");
		assertArrayEquals(new String[] { "qcard", null }, server.device("cid1"));
		// A new id is sent again, this time bound to the logged-in user, and the status becomes 3.
		clientId("cid2");
		assertEquals(3, pref.getClientIdStatus());
		assertArrayEquals(new String[] { "qcard", uid }, server.device("cid2"));
	}

	// ---------------------------------------------------------------- jobs 8 and 10: after a log-in

	/** Starts the app with the stored user, and runs the DataService its log-in starts (flag 2). */
	private void logInAtStart() throws Exception {
		main(new Intent());
		// Drains started services until it finds the DataService with flag 2, then builds and
		// starts it by hand, as the boot test does.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getIntExtra("flag", 0) == 2) {
				Robolectric.buildService(DataService.class, i).create().startCommand(0, 1);
				return;
			}
		}
		// Reached only if the start began no service with flag 2.
		fail("no DataService flag 2");
	}

	/** Lets the message request end, then the 8 seconds the app waits before showing it pass. */
	private static void afterMessageDelay() {
		// Two seconds of real time for the request to end, then nine seconds of looper time,
		// enough to pass the eight-second wait before the dialog.
		AppDriver.settle(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
	}

	@Test
	public void logInBindsTheClientIdAndShowsTheAnnouncementOnce() throws Exception {
		clientId("cid1");
		String uid = AppDriver.loggedIn(server, "13800000001").getId();
		logInAtStart();
		// Logging in binds the id registered earlier to the user, so the status reaches 3.
		assertTrue(AppDriver.waitFor(() -> pref.getClientIdStatus() == 3, 5000));
		assertArrayEquals(new String[] { "qcard", uid }, server.device("cid1"));
		afterMessageDelay();
		Dialog message = ShadowDialog.getLatestDialog();
		assertEquals("欢迎加入,注册已赠送积分,快去夺宝吧。", ((TextView) message.findViewById(R.id.dialog_content)).getText().toString());
		AppDriver.screenshot(message, "push-announcement");
		message.findViewById(R.id.dialog_ok).performClick();

		// Forgets the recorded dialogs, so the second start's check sees only new ones.
		ShadowDialog.reset();
		logInAtStart();
		afterMessageDelay();
		// The second start with the same user shows no announcement.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
