/*
 * Drives the dice rules screen against a fresh local server: it waits for the seven-row list,
 * checks the intro row and two prize rows, and follows a tap on a rule into the detail screen and
 * back. It also covers a rule handed in through the intent, and a failed load that is retried.
 * Every test starts from AppDriver.freshServer() with the choreographer paused, so frames run only
 * when a test settles or takes a screenshot.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;
import com.galdemex.qcard.http.QCardHttpApi;

/** Job 21: the dice game's rules and prize levels, and a level's detail (job 18, from the rules). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiceRuleTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.freshServer();
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Polls for up to 10 seconds until the adapter is set and holds exactly seven rows: the intro
	 * text at position 0, then the rule rows up to position 6. If that never happens the assertion
	 * fails, so callers never get a half-filled list.
	 */
	private static ListView loaded(DiceRuleActivity rules) {
		ListView list = (ListView) rules.findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getCount() == 7, 10000));
		return list;
	}

	/**
	 * The cast throws if the id names a view that is not a TextView, and a missing id gives a
	 * NullPointerException instead of a test message.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rulesListTheLevelsAndALevelsDetailReturnsToTheGame() throws Exception {
		DiceRuleActivity rules = AppDriver.start(DiceRuleActivity.class, new Intent());
		ListView list = loaded(rules);
		// Position 0 is a plain TextView header rather than a rule row, so rule rows start at
		// position 1.
		assertEquals("每次摇骰子消耗十积分,按下列规则得奖:", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("三个六", text(first, R.id.rule_name));
		assertEquals("一等奖 保温杯", text(first, R.id.item_name));
		assertEquals("￥88.00", text(first, R.id.item_value));
		// Position 3 is a points prize, so its value field is empty, unlike the item prize at
		// position 1, which shows a price.
		View points = list.getAdapter().getView(3, null, list);
		assertEquals("顺子", text(points, R.id.rule_name));
		assertEquals("三等奖 奖励50积分", text(points, R.id.item_name));
		assertEquals("", text(points, R.id.item_value));
		AppDriver.screenshot(rules, "hall-dice-rules");

		// A click at position 3 with id 3 stands for a tap on the points rule. The screen must
		// open the detail for a result, with request code 1000 and the boolean extra finish set.
		list.performItemClick(null, 3, 3);
		ShadowActivity.IntentForResult asked = shadowOf(rules).getNextStartedActivityForResult();
		assertEquals(DetailActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(1000, asked.requestCode);
		assertTrue(asked.intent.getBooleanExtra("finish", false));
		// The detail is started from the very intent the rules screen asked for, so it sees the
		// same extras.
		Activity detail = AppDriver.start(DetailActivity.class, asked.intent);
		assertEquals("奖励50积分", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("50积分", ((TextView) detail.findViewById(R.id.value)).getText().toString());
		assertEquals("三颗骰子点数相连", ((TextView) detail.findViewById(R.id.desc)).getText().toString());
		AppDriver.settle(100); // the window attaches on a turn of the main looper
		AppDriver.screenshot(detail, "hall-detail-rule");

		// Opened from the rules, the button goes back to the game that is already open.
		while (shadowOf(detail).getNextStartedActivity() != null)
			; // the screens started so far
		// The loop above drains the starts queued so far, so the null check after the click sees
		// only what the button itself starts. When finish is set, the button starts nothing; it
		// sets RESULT_OK and finishes instead.
		detail.findViewById(R.id.start_game).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		// Robolectric does not pass results between activities on its own, so the OK result is
		// handed to the rules screen by hand, and on it the rules screen must finish too.
		shadowOf(rules).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertTrue(rules.isFinishing());
	}

	@Test
	public void ruleHandedOnShowsWithoutLoading() throws Exception {
		// The rule is fetched through the API while the server still runs, and then the server is
		// stopped. The list can then only come from the serializable extra diceRulePoint.
		DicePointRule rule = QCardHttpApi.getInstance().getDicePointRule();
		AppDriver.freshServer().stop();
		DiceRuleActivity rules = AppDriver.start(DiceRuleActivity.class, new Intent().putExtra("diceRulePoint", rule));
		ListView list = loaded(rules);
		// When the rule comes with the intent, the loading view never shows.
		assertEquals(View.GONE, rules.findViewById(R.id.q_loading).getVisibility());
		assertEquals("大点", ((DiceRule) list.getItemAtPosition(6)).getRuleName());
	}

	@Test
	public void failedLoadShowsErrorAndTryAgainReloads() throws Exception {
		// The server is stopped at once, so the first load fails and the error view must show
		// within 10 seconds.
		AppDriver.freshServer().stop();
		DiceRuleActivity rules = AppDriver.start(DiceRuleActivity.class, new Intent());
		View error = rules.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(rules, "hall-dice-rules-error");

		// A new server starts before try again is tapped. The retry must then bring in the seven
		// rows and hide both the error view and the loading view.
		AppDriver.freshServer();
		rules.findViewById(R.id.try_again).performClick();
		loaded(rules);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.GONE, rules.findViewById(R.id.q_loading).getVisibility());
	}
}
