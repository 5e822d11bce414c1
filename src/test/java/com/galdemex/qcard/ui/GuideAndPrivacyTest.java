/*
 * Covers the first-run guide and the privacy notice. The guide's gallery is paged by synthetic
 * swipes driven frame by frame on a manual clock. Its last page's button applies the stored city
 * and opens the main tabs, and back with no city stored opens the city list instead. The privacy
 * notice must open over MainActivity until it is accepted, and a Preference flag then keeps it
 * from opening again.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.preference.Preference;

/** Job 2 (the first-run guide) and job 3 (the privacy notice over MainActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideAndPrivacyTest {

	private static Preference pref() {
		// Each call makes a new Preference over the app context, which reads the same stored
		// values the screens use.
		return new Preference(QCardApplication.getAppContext());
	}

	/** A finger swipe from right to left, then frame by frame until the page has settled. */
	private static void swipeLeft(View v) {
		// The finger goes down at x 420, moves six times 60 px apart every 10 ms, and lifts at x
		// 60: a leftward drag of 360 px along y 400 within 70 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 420, 400, 0));
		for (int i = 1; i <= 6; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 420 - i * 60, 400, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 60, 400, 0));
		// The gallery re-posts its scroll at once each frame, so time is moved on between tasks.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// This runs 100 frames of 16 ms, 1.6 seconds of clock in all. Each frame runs at most 10
		// tasks, so a task that keeps re-posting itself cannot spin forever inside one frame.
		for (int frame = 0; frame < 100; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int i = 0; i < 10 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void guideLeadsFromItsThirdPageToTheMainTabs() throws Exception {
		City city = new City();
		city.setId("1");
		city.setName("杭州");
		// A stored city lets use_now go straight to the tabs; its id must reach the app
		// afterwards.
		pref().setCity(city);
		Activity guide = AppDriver.start(HelpGuideActivity.class, new Intent().putExtra("first", true));
		Gallery gallery = (Gallery) guide.findViewById(R.id.gallery);
		AppDriver.screenshot(guide, "5a-guide1");
		// The first page hides use_now; it must show only on the third page, position 2.
		assertEquals(View.GONE, gallery.getSelectedView().findViewById(R.id.use_now).getVisibility());
		swipeLeft(gallery);
		swipeLeft(gallery);
		assertEquals(2, gallery.getSelectedItemPosition());
		AppDriver.screenshot(guide, "5a-guide3");
		View useNow = gallery.getSelectedView().findViewById(R.id.use_now);
		assertTrue(useNow.isShown());
		useNow.performClick();
		assertTrue(guide.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", QCardApplication.getInstance().getCityId());
	}

	@Test
	public void backOnTheFirstRunGuideOpensTheCityListWhenNoCityIsKnown() {
		Activity guide = AppDriver.start(HelpGuideActivity.class, new Intent().putExtra("first", true));
		// With no city stored, the back key opens the city list and passes first = true on.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(CityListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first", false));
	}

	@Test
	public void privacyNoticeOpensOverTheTabsUntilAccepted() throws Exception {
		// The tabs' loading spinner restarts itself forever; frames then run only as time moves on.
		ShadowChoreographer.setPaused(true);
		AppDriver.freshServer();
		QCardApplication.getInstance().setCityId("1");
		QCardApplication.getInstance().setCityName("杭州");
		Activity main = AppDriver.start(MainActivity.class, new Intent());
		// MainActivity must start PrivacyActivity on its own within 5 seconds.
		Activity privacy = AppDriver.follow(main, 5000);
		assertEquals(PrivacyActivity.class, privacy.getClass());
		AppDriver.screenshot(privacy, "5a-privacy");
		privacy.findViewById(R.id.ok).performClick();
		assertTrue(privacy.isFinishing());
		// Accepting the notice clears the stored flag.
		assertFalse(pref().isShowPrivacy());

		Activity again = AppDriver.start(MainActivity.class, new Intent());
		AppDriver.settle(1000);
		AppDriver.screenshot(again, "5a-main");
		Intent next = shadowOf(again).getNextStartedActivity();
		// The second start may start nothing or some other screen, but never the privacy notice.
		assertTrue(next == null || !PrivacyActivity.class.getName().equals(next.getComponent().getClassName()));
	}
}
