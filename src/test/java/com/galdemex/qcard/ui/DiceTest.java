/*
 * Plays the dice screen end to end against a fresh server whose faces are fixed by the qcard.seed
 * system property. A tap on the cup or a simulated accelerometer shake rolls the dice, the result
 * dialog is read, and its button leads to the address list, to the rules, or nowhere. A logged-in
 * account starts at 100 points and each roll costs 10, so balances are checked both on screen and
 * through QCardHttpApi. Setup fixes city 105 and adds an accelerometer, so the screen's shake
 * listener has a sensor to register with.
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Job 20: the dice game (catalog "dice": 10 points a roll; the seed fixes the faces). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiceTest {
	/**
	 * Set by serve() in each test; logins and the rolls' answers go through this server.
	 */
	private QCardServer server;

	@Before
	public void setUp() {
		QCardApplication app = QCardApplication.getInstance();
		app.setCityId("105");
		// Without an accelerometer, getDefaultSensor in shake() would find no sensor to build the
		// event from.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * The seed is set before the server is made, and the comment at each call gives the faces it
	 * yields.
	 */
	private void serve(String seed) throws Exception {
		System.setProperty("qcard.seed", seed);
		server = AppDriver.freshServer();
	}

	private static DiceActivity open() {
		DiceActivity screen = AppDriver.start(DiceActivity.class, new Intent());
		// The loading dialog stays the latest dialog until the rules arrive. Once it is hidden,
		// half a second of settling lets the screen finish its setup.
		assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000)); // the rules are in
		AppDriver.settle(500);
		ShadowView.setUseRealViewAnimations(false); // the cup's animations run on the clock, no frames are drawn
		return screen;
	}

	private static String text(Object owner, int id) {
		// This helper reads both the result dialog and the screen; any other owner fails the cast.
		View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((DiceActivity) owner).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static Dialog result() throws InterruptedException {
		// The roll's answer must be in before the cup stops shaking; here the cup's clock can run
		// far ahead of the real one, so the answer gets its real second first.
		Thread.sleep(1000);
		// Only the result dialog has a dice_hit view, so the wait ends when that dialog is the
		// latest. It allows 15 seconds.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dice_hit) != null, 15000));
		return ShadowDialog.getLatestDialog();
	}

	private static void shake(DiceActivity screen) {
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The reading is 18, 2 and 9.8 on x, y and z, a magnitude of about 20.6 (the square root
		// of 324 + 4 + 96.04). That is about twice the 9.8 of gravity at rest, and the tests rely
		// on it counting as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 18f, 2f, 9.8f }).build());
	}

	@Test
	public void aTapRollsTheDiceAndAnItemLeadsToTheAddressList() throws Exception {
		serve("95"); // 6 6 6: the first prize, an item
		AppDriver.loggedIn(server, "13900000001");
		DiceActivity screen = open();
		// A new account shows its 100 points before any roll.
		assertEquals("100", text(screen, R.id.points));
		AppDriver.screenshot(screen, "games-dice");

		screen.findViewById(R.id.phone_view).performClick();
		// The 10-point cost is taken off the screen at once, before the roll's answer arrives.
		assertEquals("90", text(screen, R.id.points));
		Dialog won = result();
		assertEquals("恭喜您中一等奖了,请填写收货地址，方便我们寄出", text(won, R.id.dice_hit));
		// An item prize hides the close button, so the only way on is the address button.
		assertEquals(View.GONE, won.findViewById(R.id.close).getVisibility());
		AppDriver.screenshot(won, "games-dice-win");
		AppDriver.screenshot(screen, "games-dice-open");
		// The server agrees: an item prize adds no points, so 100 − 10 leaves 90.
		assertEquals(90, QCardHttpApi.getInstance().getPoints().getPoint());

		won.findViewById(R.id.rule_btn).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddressListActivity.class.getName(), next.getComponent().getClassName());
		// The order id of the won item goes on to the address list, and the server's ids start
		// with IO.
		assertTrue(next.getStringExtra("orderId").startsWith("IO"));
	}

	@Test
	public void aShakeWinsPointsAndTheSoundSwitchMutesTheRoll() throws Exception {
		serve("3"); // 3 3 1: a pair, 10 points
		AppDriver.loggedIn(server, "13900000002");
		DiceActivity screen = open();
		// The sound is switched off before the shake, so the roll's sound must play at volume 0.
		screen.findViewById(R.id.sound_switch).performClick();
		shake(screen);
		Dialog won = result();
		assertEquals("恭喜您中了10个积分\n", text(won, R.id.dice_hit));
		assertEquals("知道了", text(won, R.id.rule_btn));
		// soundPool is a private field read by reflection, so renaming it in DiceActivity breaks
		// this test.
		java.lang.reflect.Field pool = DiceActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(screen));
		// The first playback of R.raw.diceplay must have a left volume of exactly 0.
		assertEquals(0f, sounds.getResourcePlaybacks(R.raw.diceplay).get(0).leftVolume, 0f);

		won.findViewById(R.id.rule_btn).performClick();
		assertFalse(won.isShowing());
		AppDriver.settle(1500);
		// After 1.5 seconds the screen shows 100 again: 100 − 10 for the roll + 10 for the pair.
		// The server reports the same.
		assertEquals("100", text(screen, R.id.points));
		assertEquals(100, QCardHttpApi.getInstance().getPoints().getPoint());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void loggedOutAsksToLogInAMissOffersTheRulesAndTooFewPointsStopARoll() throws Exception {
		serve("1"); // 4 5 2: no prize
		DiceActivity out = open();
		// Even when logged out, the rule button fetches the rule and passes it on as
		// diceRulePoint.
		out.findViewById(R.id.dice_rule).performClick(); // the rule fetched here goes to the rules
		assertNotNull(shadowOf(out).getNextStartedActivity().getSerializableExtra("diceRulePoint"));
		shake(out); // no roll, no word
		// A shake while logged out neither rolls nor shows a toast.
		assertNull(ShadowToast.getLatestToast());
		// A tap while logged out opens LoginActivity instead, and the cup stays visible.
		out.findViewById(R.id.phone_view).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, out.findViewById(R.id.phone_view).getVisibility());

		AppDriver.loggedIn(server, "13900000003");
		DiceActivity screen = open();
		screen.findViewById(R.id.phone_view).performClick();
		Dialog missed = result();
		assertEquals("遗憾　没有中奖\n摇一摇　重新掷骰子", text(missed, R.id.dice_hit));
		assertEquals(View.VISIBLE, missed.findViewById(R.id.close).getVisibility());
		AppDriver.screenshot(missed, "games-dice-miss");
		missed.findViewById(R.id.rule_btn).performClick();
		Intent rules = shadowOf(screen).getNextStartedActivity();
		assertEquals(DiceRuleActivity.class.getName(), rules.getComponent().getClassName());
		assertNotNull(rules.getSerializableExtra("diceRulePoint"));
		// A miss spends the 10 points and returns none: 100 − 10 = 90.
		assertEquals(90, QCardHttpApi.getInstance().getPoints().getPoint());

		AppDriver.loggedIn(server, "13900000004");
		for (int i = 0; i < 10; i++) // ten draws of the 10-point code prize spend the 100 points
			QCardHttpApi.getInstance().hitTreasure("T000000000000002", "105", null);
		QCardApplication.getInstance().setPoint(-1);
		DiceActivity poor = open();
		// Ten 10-point draws have spent all 100 points. The roll must be refused with the
		// insufficient-points toast, the balance stays 0, and the cup stays visible.
		poor.findViewById(R.id.phone_view).performClick();
		assertEquals("您的积分不足", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());
		assertEquals(0, QCardHttpApi.getInstance().getPoints().getPoint());
		assertEquals(View.VISIBLE, poor.findViewById(R.id.phone_view).getVisibility());
	}
}
