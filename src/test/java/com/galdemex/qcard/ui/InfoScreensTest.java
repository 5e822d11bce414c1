/*
 * Drives the More and Settings list screens under Robolectric and checks that each info row opens
 * its screen, plus the own behaviour of the recommended-apps, about and help screens. setUp gives
 * every test a new local server from AppDriver. The apps tests read their two rows from that
 * server, and the error test stops it and starts another before retrying. Row taps go through
 * SettingsTest.tapRow by item id, and the screen reached is taken with AppDriver.follow, so the
 * tests depend on ids 5 to 9 mapping to these screens. Outgoing links are never followed: the
 * started intent is read off the activity's shadow and only its action and data are compared.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.server.QCardServer;
import com.galdemex.qcard.util.ManifestUtil;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.ui.SendFeedback;

/** Jobs 42-45 from the More screen (LoginActivity's operation button): apps, about, feedback, help, city. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {
	/**
	 * Kept in a field so a test can stop this instance; recommendedAppsShowTheErrorAndRetry stops
	 * it to force the load error.
	 */
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
	}

	/**
	 * Taps the row with item id ITEMID in the More list and returns what AppDriver.follow yields
	 * within 2000 ms; one test reuses the same More activity for several taps, so each call's
	 * result is checked by its type right after that tap.
	 */
	private static Activity tap(Activity more, int itemId) throws Exception {
		SettingsTest.tapRow((ListView) more.findViewById(R.id.list), itemId);
		return AppDriver.follow(more, 2000);
	}

	@Test
	public void moreListsTheInfoRowsAndOpensEach() throws Exception {
		MoreActivity more = AppDriver.start(MoreActivity.class, new Intent());
		AppDriver.screenshot(more, "settings-more");
		// No row with item id 0 is listed on this screen, unlike the ids 5 to 9 tapped below.
		assertFalse(SettingsTest.hasRow((ListView) more.findViewById(R.id.list), 0));
		// Item ids map to screens: 5 recommended apps, 9 city list, 7 the feedback activity, 6
		// about, 8 help.
		assertTrue(tap(more, 5) instanceof AppRecommendActivity);
		assertTrue(tap(more, 9) instanceof CityListActivity);
		assertTrue(tap(more, 7) instanceof SendFeedback);
		// The feedback service's recorded calls must include the open call, so the row went
		// through the service and did not just start an activity.
		assertTrue(UMFeedbackService.recorded().contains("openUmengFeedbackSDK"));
		// Started directly only for its screenshot; nothing is asserted on this screen.
		AppDriver.screenshot(AppDriver.start(FeedbackActivity.class, new Intent()), "settings-feedback");

		AboutUsActivity about = (AboutUsActivity) tap(more, 6);
		AppDriver.screenshot(about, "settings-about");
		// The version line is the fixed prefix plus ManifestUtil.getVersionName(), so it follows
		// the manifest and not a fixed number.
		assertEquals("版本：" + ManifestUtil.getVersionName(), ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.net_view).performClick();
		// The site link is not opened; Robolectric records the started intent, and only its VIEW
		// action and its data URI are checked.
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.site.example", site.getDataString());

		HelpActivity help = (HelpActivity) tap(more, 8);
		WebView web = (WebView) help.findViewById(R.id.webview);
		// The help URL is the application's web help base plus the page name, and the WebView must
		// have been asked to load exactly this.
		String url = QCardApplication.getInstance().getWebHelpUrl() + "gethelp.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// A real HTTP request to the same URL checks that the server serves the page with status
		// 200 and that its body, decoded as UTF-8, holds a known help phrase.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("忘记密码"));
		// The loading view stays visible until the WebViewClient reports the page finished; the
		// shadow WebView does not load pages, so the test calls onPageFinished itself and then
		// expects GONE.
		View loading = help.findViewById(R.id.q_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		AppDriver.screenshot(help, "settings-help");
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void settingsOpensTheSameInfoScreens() throws Exception {
		// A user is logged in first; then each id from 5 to 9 is tapped in turn on the same
		// Settings screen, and any screen reached counts, since the type is not checked here.
		AppDriver.loggedIn(server, "13800000031");
		SettingActivity settings = AppDriver.start(SettingActivity.class, new Intent());
		ListView list = (ListView) settings.findViewById(R.id.list);
		for (int id = 5; id <= 9; id++) {
			SettingsTest.tapRow(list, id);
			assertNotNull(AppDriver.follow(settings, 2000));
		}
	}

	@Test
	public void recommendedAppsListTheServersAppsAndOpenTheirLink() throws Exception {
		AppRecommendActivity apps = AppDriver.start(AppRecommendActivity.class, new Intent());
		ListView list = (ListView) apps.findViewById(R.id.list);
		// The adapter fills from the server in the background, so the test waits up to 10 s for
		// exactly the server's two apps.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
		AppDriver.screenshot(apps, "settings-apps");
		// getView with a null convertView builds a new row for position 0, which is then clicked
		// as if it were on screen; the click must start a VIEW intent for that app's link on the
		// local server.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("城市公交", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("实时公交到站", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:18080/web/app/1", open.getDataString());
	}

	@Test
	public void recommendedAppsShowTheErrorAndRetry() throws Exception {
		// With the server stopped, the apps request fails and the error view must become visible
		// within 10 s.
		server.stop();
		AppRecommendActivity apps = AppDriver.start(AppRecommendActivity.class, new Intent());
		View error = apps.findViewById(R.id.q_error);
		assertTrue(AppDriver.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(apps, "settings-apps-error");
		// A new server answers the retry: after try_again the list fills with two apps and the
		// error view is hidden again.
		AppDriver.freshServer();
		apps.findViewById(R.id.try_again).performClick();
		ListView list = (ListView) apps.findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void theSiteLinkOpensInTheBrowserThePhoneHas() throws Exception {
		// An invented browser activity is registered for VIEW on http, and checkActivities(true)
		// makes any start with no matching activity fail, so the site link must still resolve and
		// carry the site URI.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no stock browser here
		AboutUsActivity about = AppDriver.start(AboutUsActivity.class, new Intent());
		about.findViewById(R.id.net_view).performClick();
		assertEquals("http://www.site.example", shadowOf(about).getNextStartedActivity().getDataString());
	}
}
