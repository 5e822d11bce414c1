/*
 * Plays the slot lottery screen against a local server whose draws are made repeatable by a seed
 * system property, set before the server is started. open() starts LotteryActivity for a catalog
 * id and waits until the prize title and the user's points have loaded. draw() presses the start
 * switch with real touch events, and result() waits in real time for the dialog the screen shows
 * once its delayed answer arrives. Tests check the points spent on screen and on the server, where
 * a prize leads (address list, code, login, mobile binding) and the sound pool's recorded
 * playbacks, which are read by reflection from ShotLayout's private field. ShadowView's
 * real-animation switch is static, so it stays as last set until changed.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;
import com.galdemex.qcard.widget.ShotLayout;

/** Job 19: the slot lottery (catalog T…1: a speaker, 20 points, needs a mobile; T…2: a code, 10 points). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LotteryTest {
	private static final String SPEAKER = "T000000000000001";
	private final QCardHttpApi api = QCardHttpApi.getInstance();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		System.setProperty("qcard.seed", "79785"); // the first draw wins, the second misses
		server = AppDriver.freshServer();
		// The city the draws use; the joined-list lookup in the first test asks for the same id.
		QCardApplication.getInstance().setCityId("105");
	}

	/**
	 * Reads a TextView's text by id from a View, a Dialog or an Activity, whichever IN is;
	 * anything else is cast to Activity and fails with ClassCastException.
	 */
	private static String text(Object in, int id) {
		View v = in instanceof View ? ((View) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static LotteryActivity open(String aid, String points) {
		LotteryActivity screen = AppDriver.start(LotteryActivity.class, new Intent().putExtra("aid", aid));
		// Waits up to 10 s until the prize title has loaded and the points show exactly POINTS, so
		// a test starts only after the screen's data is in.
		assertTrue(AppDriver.waitFor(() -> text(screen, R.id.title).length() > 0 && text(screen, R.id.points).equals(points), 10000));
		ShadowView.setUseRealViewAnimations(false); // no frames are drawn: animations run on the clock
		return screen;
	}

	/** Presses the start switch as a finger does (its checks run on the touch). */
	private static void draw(Activity screen) {
		View v = screen.findViewById(R.id.switcher);
		// A down at time 0 and an up at 50 ms on the same point make a tap that goes through the
		// switch's touch handling; the idle then runs whatever the touch posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The result dialog; the looper runs no faster than real time, as the answer is held 5 real seconds. */
	private static Dialog result() throws InterruptedException {
		// Loops until a dialog other than the one shown before appears, for at most 500 rounds of
		// 40 ms (about 20 s). Each sleep keeps real time in step with looper time. On timeout the
		// earlier dialog is returned, not null.
		Dialog before = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aWinningDrawCostsPointsAndLeadsToTheAddressList() throws Exception {
		AppDriver.loggedIn(server, "13800000001");
		// The user starts with 100 points and this prize costs 20 a draw, so both the screen and
		// the server show 80 after one draw and 60 after two.
		LotteryActivity screen = open(SPEAKER, "100");
		assertEquals("蓝牙音箱", text(screen, R.id.title));
		assertEquals("奖品价值：¥199.00", text(screen, R.id.total_value));
		AppDriver.screenshot(screen, "games-lottery");
		screen.findViewById(R.id.detail).performClick(); // the prize flips to its details
		// 1.5 s lets the flip finish before the two containers are checked.
		AppDriver.settle(1500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_container).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.image_container).getVisibility());
		AppDriver.screenshot(screen, "games-lottery-detail");

		draw(screen);
		// The screen lowers the points right after the touch, before the answer comes.
		assertEquals("80", text(screen, R.id.points));
		Dialog won = result();
		assertEquals(screen.getString(R.string.hit_treasure), text(won, R.id.title));
		AppDriver.screenshot(won, "games-lottery-win");
		assertEquals(80, api.getPoints().getPoint());
		won.findViewById(R.id.ok).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddressListActivity.class.getName(), next.getComponent().getClassName());
		// The address list receives the order id of the first joined entry that the server lists
		// for this city.
		assertEquals(api.getJoinAdList("105", 20, 1).getData().get(0).getOrderId(), next.getStringExtra("orderId"));

		draw(screen); // the second misses
		// A miss dialog has no title view.
		assertNull(result().findViewById(R.id.title));
		assertEquals(60, api.getPoints().getPoint());
	}

	@Test
	public void aCodePrizeShowsItsCodeAndTheSoundSwitchMutes() throws Exception {
		AppDriver.loggedIn(server, "13800000002");
		LotteryActivity screen = open("T000000000000002", "100");
		// Sound is switched off before the draw, so the start sound must then have played at
		// volume 0.
		screen.findViewById(R.id.sound_switch).performClick();
		draw(screen);
		Dialog won = result();
		// The code is ten digits inside the fixed message.
		assertTrue(text(won, R.id.title).matches("恭喜您获得了优惠码:\\d{10},请到我的订单中查看详情!"));
		won.findViewById(R.id.ok).performClick();
		// Unlike the speaker's address list, a code prize's OK starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The sound pool is a private field of ShotLayout, read by reflection from the game view;
		// its shadow records each playback with its volumes.
		Field pool = ShotLayout.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		SoundPool sounds = (SoundPool) pool.get(screen.findViewById(R.id.game));
		assertEquals(0f, shadowOf(sounds).getResourcePlaybacks(R.raw.pull_start).get(0).leftVolume, 0f);
	}

	@Test
	public void loggedOutTheBannerOpensTheWinnersAndADrawAsksToLogInFirst() throws Exception {
		AppDriver.loggedIn(server, "13800000003");
		// A draw made through the API while logged in gives the winners banner an entry; the login
		// flag is then cleared so the screen opens logged out.
		api.hitTreasure(SPEAKER, "105", null); // a win for the winners banner
		QCardApplication.getInstance().setLogin(false);
		// Real view animations let the banner switcher show its entry; the activity is built
		// through a controller so it can be paused and resumed around the login result.
		ShadowView.setUseRealViewAnimations(true);
		ActivityController<LotteryActivity> c = Robolectric.buildActivity(LotteryActivity.class, new Intent().putExtra("aid", SPEAKER)).setup();
		LotteryActivity screen = c.get();
		AppDriver.settle(1500);
		View banner = screen.findViewById(R.id.view_switcher);
		// The banner's current view must end with the won prize's line.
		assertTrue(text(((android.widget.ViewSwitcher) banner).getCurrentView(), R.id.winner_text1).endsWith("获得了蓝牙音箱"));
		banner.performClick();
		assertEquals(WinnerListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		draw(screen);
		// While logged out, a draw starts LoginActivity instead of drawing.
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		QCardApplication.getInstance().setLogin(true); // back from a successful log-in
		// The result is delivered between pause and resume, as on a real return; the screen then
		// loads the logged-in user's points, 80 after the earlier API draw.
		c.pause();
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
		c.resume();
		assertTrue(AppDriver.waitFor(() -> text(screen, R.id.points).equals("80"), 5000));
		ShadowView.setUseRealViewAnimations(false);
		draw(screen);
		assertNull(result().findViewById(R.id.title)); // the draw ran (and missed)
		assertEquals(60, api.getPoints().getPoint());
	}

	@Test
	public void tooFewPointsOrAMissingMobileStopTheDraw() throws Exception {
		AppDriver.loggedIn(server, "13800000004");
		for (int i = 0; i < 10; i++) // ten draws of the code spend the 100 points
			api.hitTreasure("T000000000000002", "105", null);
		// Points are set to -1 before each open, and the screen then shows the server's value, 0
		// here.
		QCardApplication.getInstance().setPoint(-1);
		LotteryActivity screen = open(SPEAKER, "0");
		draw(screen);
		assertEquals("您的积分不足", text(ShadowToast.getLatestToast().getView(), R.id.toasttext));

		// A new e-mail account has 100 points but no mobile; its token replaces the current one,
		// so the next screen acts as this user.
		api.registerEmail("mail@example.com", "secret1", "mail");
		User mail = api.login("mail@example.com", "secret1", null);
		QCardApplication.getInstance().setToken(mail.getAccessToken());
		QCardApplication.getInstance().setPoint(-1);
		LotteryActivity other = open(SPEAKER, "100");
		draw(other);
		Dialog ask = ShadowDialog.getLatestDialog();
		// A prize that needs a mobile asks for one to be bound, and OK opens BindMobileActivity.
		assertEquals("参加本次夺宝须先绑定手机", text(ask, R.id.dialog_content1));
		assertEquals("立即绑定", text(ask, R.id.dialog_button_txt));
		AppDriver.screenshot(ask, "games-lottery-bind");
		ask.findViewById(R.id.dialog_ok).performClick();
		assertEquals(BindMobileActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		// Neither stopped draw leaves the start switch checked.
		for (Activity a : new Activity[] { screen, other })
			assertFalse(((android.widget.ToggleButton) a.findViewById(R.id.switcher)).isChecked());
	}

	/** The code shown is the one just won, also on a second win on the same screen. */
	@Test
	public void aSecondCodePrizeShowsItsOwnCode() throws Exception {
		// A new server is started after the new seed so that the seed takes effect, replacing the
		// one from setUp.
		System.setProperty("qcard.seed", "4102"); // the first two draws win
		server = AppDriver.freshServer();
		AppDriver.loggedIn(server, "13800000005");
		LotteryActivity screen = open("T000000000000002", "100");
		draw(screen);
		Dialog first = result();
		String code = text(first, R.id.title);
		first.findViewById(R.id.ok).performClick();
		draw(screen);
		Dialog second = result();
		// The second result is a new dialog with a different code, not the first dialog shown
		// again.
		assertNotSame(first, second);
		assertTrue(text(second, R.id.title).matches("恭喜您获得了优惠码:\\d{10},请到我的订单中查看详情!"));
		assertNotEquals(code, text(second, R.id.title));
	}

	/**
	 * The recorded playbacks of the roll sound in the sound pool of the screen's game view.
	 */
	private static java.util.List<?> rolls(Activity screen) throws Exception {
		Field pool = ShotLayout.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(screen.findViewById(R.id.game))).getResourcePlaybacks(R.raw.roll);
	}

	/** A draw that fails at once ends without the looping roll; a screen left early shows nothing later. */
	@Test
	public void aFailedDrawEndsQuietlyAndALeftScreenTakesNoLateAnswer() throws Exception {
		AppDriver.loggedIn(server, "13800000006");
		api.hitTreasure(SPEAKER, "105", null); // a win for the winners banner
		// Created and destroyed at once, before its winners request answers; settling then lets
		// that answer arrive at a destroyed screen, and the test must go on unharmed.
		ActivityController<LotteryActivity> early = Robolectric.buildActivity(LotteryActivity.class, new Intent().putExtra("aid", SPEAKER)).create();
		early.destroy(); // left before the winners came back
		AppDriver.settle(1500);

		// 80 points are left after the banner's draw.
		LotteryActivity stay = open(SPEAKER, "80");
		ActivityController<LotteryActivity> c = Robolectric.buildActivity(LotteryActivity.class, new Intent().putExtra("aid", SPEAKER)).setup();
		LotteryActivity left = c.get();
		assertTrue(AppDriver.waitFor(() -> text(left, R.id.title).length() > 0, 10000));
		// Both screens are loaded before the server stops; the draw on stay then fails at once and
		// must end in a miss dialog without the roll sound.
		server.stop(); // every draw's request fails at once
		draw(stay);
		assertNull(result().findViewById(R.id.title)); // a miss
		AppDriver.settle(1500);
		assertTrue(rolls(stay).isEmpty());

		Dialog before = ShadowDialog.getLatestDialog();
		// performClick is used here, not draw(), and the screen is destroyed before the looper
		// runs; 0.5 s of sleep and 8 s of idling outlast the held answer, yet no new dialog may
		// appear and no roll may play.
		left.findViewById(R.id.switcher).performClick(); // the draw starts, and the screen is left at once
		c.pause().stop().destroy();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertSame(before, ShadowDialog.getLatestDialog());
		assertTrue(rolls(left).isEmpty());
	}
}
