/*
 * Tests password recovery against a fresh server. The phone tab checks its field and asks the
 * server, then hands the account to SettingNewPasswordActivity, which takes the SMS code and a new
 * password. The e-mail tab either sends a link or offers registration. Toasts and dialogs are read
 * through Robolectric shadows, and results reach a parent screen only when back() hands them on.
 * server.lastCode gives the codes the app would have sent, and outcomes are checked by logging in
 * through QCardHttpApi.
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
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Jobs 29 and 30: recovering a password by phone (SMS code, new password) and by e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindPasswordTest {
	/**
	 * Fixed account values, so server.lastCode can look up codes by the same key the screens used.
	 */
	private static final String PHONE = "13800138000", EMAIL = "xiaoming@example.com";
	private QCardServer server;
	/**
	 * The shared API instance, used behind the screens to set up accounts and check logins.
	 */
	private final QCardHttpApi api = QCardHttpApi.getInstance();

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicks, then polls for up to 5 seconds through every toast shown so far, not only the latest
	 * one, for a toasttext view that holds the given text. The expected text doubles as the
	 * failure message.
	 */
	private static void tapExpecting(Activity a, int id, String text) {
		a.findViewById(id).performClick();
		assertTrue(text, AppDriver.waitFor(() -> {
			for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				if (text.equals(((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString())) {
					return true;
				}
			}
			return false;
		}, 5000));
	}

	/** Taps next in a tab and returns the dialog it opens, checking its message. */
	private static Dialog dialogAfterNext(Activity tab, int message) {
		tab.findViewById(R.id.next).performClick();
		// The loading dialog shows first; the answer's dialog has a message view.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content) != null, 5000));
		// The wait above skips the loading dialog, which has no message view. The answer's dialog
		// must show exactly the given string resource.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(message), ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
		return d;
	}

	private static void back(Activity to, Activity from) {
		// Hands the result code and data of from to the screen to, as if from had finished, and
		// uses from's own intent as the request intent. This is needed because Robolectric passes
		// no results on by itself.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private void registerPhone() throws Exception {
		// Registers PHONE with the password secret1, using the code the server recorded for that
		// number.
		api.getVerificationCode(PHONE);
		assertTrue(api.registerPhone(PHONE, "secret1", "", server.lastCode(PHONE)).isState());
	}

	@Test
	public void recoversByPhoneWithTheSmsCode() throws Exception {
		registerPhone();
		FindPasswordActivity find = AppDriver.start(FindPasswordActivity.class, new Intent());
		AppDriver.screenshot(find, "register-find-phone");
		// The phone tab is the one shown first.
		Activity tab = find.getCurrentActivity();
		assertTrue(tab instanceof PhoneFindPasswordActivity);
		type(tab, R.id.phone, PHONE);
		tab.findViewById(R.id.next).performClick();
		// Next must start the set-password screen within 5 seconds, with the phone passed as the
		// account extra.
		SettingNewPasswordActivity set = (SettingNewPasswordActivity) AppDriver.follow(tab, 5000);
		assertEquals(PHONE, set.getIntent().getStringExtra("account"));
		AppDriver.screenshot(set, "register-new-password");
		type(set, R.id.validate_code, server.lastCode(PHONE));
		type(set, R.id.new_password, "newpass1");
		tapExpecting(set, R.id.next, set.getString(R.string.set_new_password_success));
		assertTrue(set.isFinishing());
		// Handing the set screen's result back makes the whole find screen finish. Its own result
		// stays RESULT_CANCELED on this path, unlike the e-mail registration path, which ends with
		// RESULT_OK.
		back(tab, set);
		assertTrue(find.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf((Activity) find).getResultCode());
		assertTrue(api.login(PHONE, "newpass1", null).isState());
		// The old password must no longer log in.
		assertFalse(api.login(PHONE, "secret1", null).isState());
	}

	@Test
	public void phoneStepsCheckTheirFieldsAndTheServer() throws Exception {
		FindPasswordActivity find = AppDriver.start(FindPasswordActivity.class, new Intent());
		Activity tab = find.getCurrentActivity();
		tapExpecting(tab, R.id.next, tab.getString(R.string.phone_is_empty));
		// A number that starts with 2 is refused as malformed before the server is asked.
		type(tab, R.id.phone, "23800138000");
		tapExpecting(tab, R.id.next, tab.getString(R.string.phone_is_incorrect));
		type(tab, R.id.phone, PHONE);
		// PHONE is not registered yet, so the server's answer offers registration. OK leads to
		// RegisterPhoneActivity with the number already filled in.
		dialogAfterNext(tab, R.string.phone_not_register_qcard).findViewById(R.id.dialog_ok).performClick();
		Activity reg = AppDriver.follow(tab, 3000);
		assertTrue(reg instanceof RegisterPhoneActivity);
		assertEquals(PHONE, ((EditText) reg.findViewById(R.id.phone)).getText().toString());

		registerPhone();
		// Once the number is registered, forgotPassword makes the server record a fresh code,
		// which is read right after. The set screen is then started directly with that account.
		api.forgotPassword(PHONE);
		String code = server.lastCode(PHONE);
		SettingNewPasswordActivity set = AppDriver.start(SettingNewPasswordActivity.class, new Intent().putExtra("account", PHONE));
		tapExpecting(set, R.id.next, set.getString(R.string.validate_is_empty));
		type(set, R.id.validate_code, code);
		tapExpecting(set, R.id.next, set.getString(R.string.password_is_empty));
		// Five characters fall below the 6–16 range.
		type(set, R.id.new_password, "12345");
		tapExpecting(set, R.id.next, set.getString(R.string.password_must_between_6_16));
		type(set, R.id.new_password, "newpass1");
		// This picks a six-digit code that always differs from the real one, whatever it is, so
		// the server must reject it and the screen stays open.
		type(set, R.id.validate_code, code.equals("000000") ? "111111" : "000000");
		tapExpecting(set, R.id.next, "验证码错误");
		assertFalse(set.isFinishing());
		Button resend = (Button) set.findViewById(R.id.get_validate);
		// Runs the screen's task by hand, settling the looper after each run, until the resend
		// button is clickable again. The limit of 65 runs stops the loop, so if the button never
		// frees up the assertion below fails instead of the test hanging.
		for (int i = 0; i < 65 && !resend.isClickable(); i++) {
			set.task.run();
			AppDriver.settle(0);
		}
		assertEquals(set.getString(R.string.get_validatecode_again2), resend.getText().toString());
		resend.performClick();
		// A resend makes the button unclickable again, and the newest recorded code must then
		// succeed.
		assertTrue(AppDriver.waitFor(() -> !resend.isClickable(), 5000));
		type(set, R.id.validate_code, server.lastCode(PHONE));
		tapExpecting(set, R.id.next, set.getString(R.string.set_new_password_success));
		assertTrue(api.login(PHONE, "newpass1", null).isState());
	}

	@Test
	public void recoversByEmailWithAMailedLink() throws Exception {
		assertTrue(api.registerEmail(EMAIL, "secret1", "").isState());
		FindPasswordActivity find = AppDriver.start(FindPasswordActivity.class, new Intent());
		find.findViewById(R.id.email_find).performClick();
		Activity tab = find.getCurrentActivity();
		assertTrue(tab instanceof EmailFindPasswordActivity);
		AppDriver.screenshot(find, "register-find-email");
		type(tab, R.id.email, EMAIL);
		Dialog sent = dialogAfterNext(tab, R.string.edit_password_url_has_send_your_email);
		// Sending the link makes the server record a code for the address.
		assertNotNull(server.lastCode(EMAIL));
		AppDriver.screenshot(sent, "register-find-email-sent");
		sent.findViewById(R.id.dialog_ok).performClick();
		assertFalse(sent.isShowing());
		// Dismissing the sent dialog starts nothing and leaves the find screen open.
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertFalse(find.isFinishing());
	}

	@Test
	public void emailStepsCheckTheFieldAndOfferRegistration() throws Exception {
		FindPasswordActivity find = AppDriver.start(FindPasswordActivity.class, new Intent());
		find.findViewById(R.id.email_find).performClick();
		Activity tab = find.getCurrentActivity();
		tapExpecting(tab, R.id.next, tab.getString(R.string.email_is_empty));
		// An address with no dot after the @ is refused as malformed.
		type(tab, R.id.email, "xiaoming@example");
		tapExpecting(tab, R.id.next, tab.getString(R.string.email_is_incorrect));
		type(tab, R.id.email, EMAIL);
		dialogAfterNext(tab, R.string.email_not_register_qcard).findViewById(R.id.dialog_ok).performClick();
		// An unregistered address leads to RegisterEmailActivity with the address already filled
		// in.
		RegisterEmailActivity reg = (RegisterEmailActivity) AppDriver.follow(tab, 3000);
		assertEquals(EMAIL, ((EditText) reg.findViewById(R.id.email)).getText().toString());
		type(reg, R.id.password, "secret12");
		reg.findViewById(R.id.next).performClick();
		assertTrue(AppDriver.waitFor(reg::isFinishing, 5000));
		// Registering finishes the register screen. Once its result is handed back, the find
		// screen finishes with RESULT_OK.
		back(tab, reg);
		assertTrue(find.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) find).getResultCode());
	}
}
