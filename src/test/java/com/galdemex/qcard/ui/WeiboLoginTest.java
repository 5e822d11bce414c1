/*
 * Robolectric tests of Weibo login, driving the OAuth WebView by hand because the shadow WebView
 * loads nothing. authorize opens the OAuth screen from the login screen and fires its
 * WebViewClient callbacks. It then fetches the local server's redirect over HTTP with redirects
 * off and feeds the Location callback back to the client. A verifier argument swaps the callback's
 * oauth_verifier to make the login fail. The bindPhoneOffered field and the signInOffered method
 * record what a login led to: a phone-binding screen and a flag-5 service start.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;

/** Job 26: log in with Sina Weibo through the OAuth page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboLoginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppDriver.freshServer();
		QCardDBApi.getInstance(app).clearTable("user"); // the DB helper outlives a test
	}

	/**
	 * Opens the Weibo page from the login screen and does what the WebView and the user do there:
	 * the page loads, the user submits the form with a Weibo account name, and the WebView meets
	 * the service's redirect. Returns the login screen.
	 */
	private LoginActivity authorize(String name, boolean screenshot, String verifier) throws Exception {
		LoginActivity login = AppDriver.start(LoginActivity.class, new Intent());
		login.findViewById(R.id.weibo_login).performClick();
		WeiboOAuthActivity oauth = (WeiboOAuthActivity) AppDriver.follow(login, 3000);
		WebView web = (WebView) oauth.findViewById(R.id.webview);
		// The activity loads the authorize URL asynchronously; the shadow keeps the last URL asked
		// for.
		assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 5000));
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://127.0.0.1:18080/weibo/oauth/authorize?oauth_token="));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The shadow WebView never calls its client, so the page start and finish are fired here.
		// The loading block must be gone once the page finishes.
		client.onPageStarted(web, page, null);
		if (screenshot) {
			AppDriver.screenshot(oauth, "login-weibo"); // the loading block until the page is in
		}
		client.onPageFinished(web, page);
		assertEquals(View.GONE, oauth.findViewById(R.id.q_loading).getVisibility());
		// The form submission is imitated as a GET with the account name URL-encoded and
		// action=allow.
		String form = page + "&userId=" + URLEncoder.encode(name, "UTF-8") + "&action=allow";
		// Returning true means the activity loads the URL itself, which the next check confirms.
		assertTrue(client.shouldOverrideUrlLoading(web, form));
		assertEquals(form, shadowOf(web).getLastLoadedUrl());
		HttpURLConnection c = (HttpURLConnection) new URL(form).openConnection();
		// With redirects off, the server's redirect is read from its Location header instead of
		// being followed.
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("qcard://weibo_oauth_callback?"));
		if (verifier != null) {
			// Putting in a verifier other than the one the server issued makes the callback fail.
			callback = callback.replaceAll("oauth_verifier=\\d+", "oauth_verifier=" + verifier);
		}
		assertTrue(client.shouldOverrideUrlLoading(web, callback));
		if (verifier == null) {
			assertTrue(AppDriver.waitFor(oauth::isFinishing, 8000));
			assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
			Intent next = shadowOf(oauth).getNextStartedActivity();
			bindPhoneOffered = next != null && next.getComponent().getClassName().equals(RegisterBindPhoneActivity.class.getName());
			// Robolectric does not pass results between activities, so the OAuth result is
			// delivered to the login screen by hand.
			shadowOf(login).receiveResult(oauth.getIntent(), Activity.RESULT_OK, null);
		} else {
			// On the failing path the OAuth screen must still be open after three seconds.
			AppDriver.settle(3000);
			assertFalse(oauth.isFinishing());
		}
		return login;
	}

	/**
	 * Set only on the success path, from the next activity the OAuth screen started.
	 */
	private boolean bindPhoneOffered;

	private boolean signInOffered() {
		boolean five = false;
		// The loop drains the whole started-service queue, and |= keeps a flag-5 start found
		// anywhere in it. This empties the queue as a side effect.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			five |= i.getIntExtra("flag", 0) == 5;
		}
		return five;
	}

	@Test
	public void firstWeiboLoginCreatesTheAccountAndOffersPhoneBinding() throws Exception {
		LoginActivity login = authorize("微博小王", true, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(bindPhoneOffered);
		assertTrue(signInOffered());
		QCardApplication app = QCardApplication.getInstance();
		assertTrue(app.isLogin());
		User user = (User) app.getCurrentUser();
		assertTrue(user.isWeibo());
		assertEquals("微博小王", user.getNickName());
		// The server's own record must show the same nickname and a bound Sina account.
		User onServer = QCardHttpApi.getInstance().getBasicUserInfo();
		assertEquals("微博小王", onServer.getNickName());
		assertTrue(onServer.isBindSina());
	}

	@Test
	public void returningWeiboUserLogsInToTheSameAccount() throws Exception {
		authorize("微博老李", false, null);
		QCardApplication.getInstance().doLogout();
		// Clearing the queue ensures only services started by the second login are counted.
		shadowOf(app).clearStartedServices();
		authorize("微博老李", false, null);
		assertFalse(bindPhoneOffered);
		assertTrue(QCardApplication.getInstance().isLogin());
		assertEquals("微博老李", QCardHttpApi.getInstance().getBasicUserInfo().getNickName());
		assertTrue(signInOffered()); // not yet signed in today
	}

	@Test
	public void refusedAuthorizationLogsNobodyIn() throws Exception {
		authorize("微博小张", false, "1");
		assertFalse(QCardApplication.getInstance().isLogin());
		// A refused authorization starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
