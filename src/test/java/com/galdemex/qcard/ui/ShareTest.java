/*
 * Exercises the share list on a benefit page, where item 0 is Weibo, 1 SMS, 2 e-mail and 3 WeChat.
 * The Weibo path makes a real OAuth round trip with the local server. The page starts
 * WeiboOAuthActivity for a result, the test makes the allow request itself and hands the redirect
 * to the web view client, then returns the result to the page. Points are read through the HTTP
 * API before and after, to show that each award happens only once. The other channels are checked
 * only by the intents or WeChat request they produce.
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

/** Job 15: sharing a benefit from its page by Weibo, SMS, e-mail and WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	private final QCardApplication app = QCardApplication.getInstance();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		app.setCityId("105");
		ShadowChoreographer.setPaused(true);
	}

	/** Taps the page's share button and picks an item of the share list. */
	private static AlertDialog share(AdDetailActivity ad, int item) {
		// The share list is the latest AlertDialog, and clickOnItem runs its item listener; the
		// 300 ms settle lets the work the pick starts get going before the caller inspects started
		// screens.
		ad.findViewById(R.id.transmit).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(item);
		AppDriver.settle(300);
		return list;
	}

	/** A logged-in user's page, opened after the login path's DataService has fetched the ticket. */
	private AdDetailActivity loggedInPage(String phone) throws Exception {
		AppDriver.loggedIn(server, phone);
		AdDetailTest.logoutService(AdDetailTest.loginService());
		return AdDetailTest.open(AdDetailTest.AID);
	}

	/** On the Weibo page the share opened, the user allows the account NAME; the page gets the result. */
	private static void authorize(AdDetailActivity ad, String name) throws Exception {
		// Takes the plain record of this same launch off the queue, so a later "nothing started"
		// check sees only new launches.
		shadowOf(ad).getNextStartedActivity();
		ShadowActivity.IntentForResult next = shadowOf(ad).getNextStartedActivityForResult();
		// The page must use request code 1009; receiveResult below reuses next.intent so the
		// result matches that request.
		assertEquals(1009, next.requestCode);
		assertTrue(next.intent.getBooleanExtra("share", false));
		WeiboOAuthActivity oauth = AppDriver.start(WeiboOAuthActivity.class, next.intent);
		WebView view = (WebView) oauth.findViewById(R.id.webview);
		ShadowWebView web = shadowOf(view);
		assertTrue(AppDriver.waitFor(() -> web.getLastLoadedUrl() != null, 10000));
		// The account name is URL-encoded because it is Chinese text, and action=allow stands for
		// the user approving the sign-in.
		HttpURLConnection c = (HttpURLConnection) new URL(web.getLastLoadedUrl() + "&action=allow&userId="
				+ URLEncoder.encode(name, "UTF-8")).openConnection();
		// Redirects are not followed, so the Location header keeps the callback URL the web view
		// would have been sent to.
		c.setInstanceFollowRedirects(false);
		// Passing that URL to shouldOverrideUrlLoading lets the OAuth screen handle the callback
		// as if its page had navigated there.
		web.getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location"));
		assertTrue(AppDriver.waitFor(oauth::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		shadowOf(ad).receiveResult(next.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void weiboShareBindsOnceAndAwardsPointsOnce() throws Exception {
		AdDetailActivity ad = loggedInPage("13800000011");
		QCardHttpApi api = QCardHttpApi.getInstance();
		int before = api.getPoints().getPoint();

		share(ad, 0);
		authorize(ad, "微博小明");
		// The first share reports 10 points; the bind's own 10 points show only in the total
		// below.
		assertTrue(AppDriver.waitFor(() -> "分享成功，获得10积分".equals(AdDetailTest.toast()), 10000));
		assertEquals(before + 20, api.getPoints().getPoint()); // bind 10, share 10

		share(ad, 0); // bound now: straight to the share, no sign-in, no points again
		// Once the account is bound, sharing starts no sign-in screen.
		assertNull(shadowOf(ad).getNextStartedActivity());
		assertTrue(AppDriver.waitFor(() -> "分享到微博成功".equals(AdDetailTest.toast()), 10000));
		assertEquals(before + 20, api.getPoints().getPoint());

		// Another user cannot bind the same Weibo account, so nothing is shared for them.
		app.doLogout();
		AdDetailActivity other = loggedInPage("13800000012");
		int otherBefore = api.getPoints().getPoint();
		share(other, 0);
		authorize(other, "微博小明");
		assertTrue(AppDriver.waitFor(() -> "该微博已绑定其他账号".equals(AdDetailTest.toast()), 10000));
		// A refused bind awards no points.
		assertEquals(otherBefore, api.getPoints().getPoint());
	}

	@Test
	public void smsEmailAndWeChatCarryTheShareText() throws Exception {
		// This page is opened with no user logged in, and SMS, e-mail and WeChat sharing still
		// work.
		AdDetailActivity ad = AdDetailTest.open(AdDetailTest.AID);
		String text = ad.getString(R.string.sms_content);

		AlertDialog list = share(ad, 1);
		// Four channels are listed, and the first is labelled as Weibo.
		assertEquals(4, list.getListView().getCount());
		assertEquals("新浪微博", list.getListView().getItemAtPosition(0).toString());
		Intent sms = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto URI has no recipient, and the message body is sms_content.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));

		share(ad, 2);
		Intent mail = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(ad.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(ad.getString(R.string.email_content), mail.getStringExtra(Intent.EXTRA_TEXT));

		share(ad, 3);
		SendMessageToWX.Req req = WXAPIFactory.lastRequest();
		assertEquals(text, ((WXTextObject) req.message.mediaObject).text);
		// The WeChat request goes to the chat-session scene and carries the same sms_content text.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

		// The list is opened once more, only to be captured in a screenshot.
		ad.findViewById(R.id.transmit).performClick();
		AdDetailTest.shot(ShadowAlertDialog.getLatestAlertDialog(), "ad-share");
	}
}
