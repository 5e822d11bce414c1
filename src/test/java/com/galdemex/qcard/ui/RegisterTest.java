/*
 * Drives the registration screens end to end against a local server, reading each verification
 * code from the server with lastCode instead of from an SMS. Each test starts a screen through
 * AppDriver, types into its fields and taps its buttons. It then either follows the screen that
 * was started next or waits for an expected toast. Child screens do not hand their results back on
 * their own here, so back passes each finished child's result to its parent. The HTTP API
 * singleton works alongside the UI, setting up accounts beforehand and checking the server-side
 * outcome afterwards.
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
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Jobs 27 and 28: registering by phone (SMS code) and by e-mail, then binding a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
	private static final String PHONE = "13800138000";
	private QCardServer server;
	/**
	 * This is the same singleton the screens call, so API calls made after a UI registration act
	 * as the newly logged-in user, which the nickname check relies on.
	 */
	private final QCardHttpApi api = QCardHttpApi.getInstance();

	@Before
	public void setUp() throws Exception {
		// Reassigned before every test, so lastCode and the API always reach the server that the
		// current test started.
		server = AppDriver.freshServer();
	}

	/**
	 * The cast is unchecked: the id must name an EditText, or this throws ClassCastException.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps a view and waits until a toast with TEXT shows (its own screen's work included). */
	static void tapExpecting(Activity a, int id, String text) {
		// The toast can come from background work the tap starts, so the check polls for up to 5
		// s; the assertion message is the expected text itself, so a failure names the toast that
		// never showed.
		a.findViewById(id).performClick();
		assertTrue(text, AppDriver.waitFor(() -> shown(text), 5000));
	}

	static boolean shown(String text) {
		// Every toast shown since the app started is scanned, not only the newest, so a text shown
		// earlier in the same test also satisfies a later wait.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The text is read from the toast's custom view through R.id.toasttext; a toast built
			// without that view makes findViewById return null and this line throw.
			if (text.equals(((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** Hands the result FROM ended with back to the screen that started it. */
	static void back(Activity to, Activity from) {
		// Hands the parent the child's own starting intent, result code and result intent, which
		// is what the parent's onActivityResult needs to match the request.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Lets the resend countdown run out, one timer tick at a time. */
	static void countDown(RegisterValidateActivity v, Button resend) {
		// Runs the screen's timer task directly instead of waiting real seconds. The loop stops
		// once resend turns clickable and gives up after 65 ticks, so a countdown that never ends
		// cannot hang the test.
		for (int i = 0; i < 65 && !resend.isClickable(); i++) {
			v.task.run();
			AppDriver.settle(0);
		}
	}

	@Test
	public void registersByPhoneAndLogsIn() throws Exception {
		RegisterPhoneActivity phone = AppDriver.start(RegisterPhoneActivity.class, new Intent());
		AppDriver.screenshot(phone, "register-phone");
		type(phone, R.id.phone, PHONE);
		phone.findViewById(R.id.next).performClick();
		RegisterValidateActivity validate = (RegisterValidateActivity) AppDriver.follow(phone, 5000);
		// This is the code sent when the phone screen moved on; it must exist before the resend
		// part begins.
		String first = server.lastCode(PHONE);
		assertNotNull(first);
		Button resend = (Button) validate.findViewById(R.id.get_validate);
		AppDriver.settle(200);
		// After 200 ms the resend button is disabled and its label counts down the seconds left,
		// as the regex checks.
		assertFalse(resend.isClickable());
		assertTrue(resend.getText().toString().matches("\\d+秒后重新发送"));
		AppDriver.screenshot(validate, "register-validate");
		countDown(validate, resend);
		// When the countdown ends, the button shows get_validatecode_again2 and can be tapped
		// again.
		assertEquals(validate.getString(R.string.get_validatecode_again2), resend.getText().toString());
		resend.performClick();
		// Tapping resend restarts the countdown, which shows as the button turning unclickable
		// again.
		assertTrue(AppDriver.waitFor(() -> !resend.isClickable(), 5000));
		// lastCode is read again, so the resent code is typed rather than first.
		type(validate, R.id.validate, server.lastCode(PHONE));
		validate.findViewById(R.id.next).performClick();
		RegisterNickActivity nick = (RegisterNickActivity) AppDriver.follow(validate, 5000);
		AppDriver.screenshot(nick, "register-nick");
		type(nick, R.id.nick, "小明同学");
		type(nick, R.id.password, "secret12");
		tapExpecting(nick, R.id.next, nick.getString(R.string.phone_register_success_get_points, 100));
		assertTrue(AppDriver.waitFor(nick::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
		QCardApplication app = QCardApplication.getInstance();
		assertTrue(app.isLogin());
		assertEquals(PHONE, app.getCurrentUser().getUsername());
		assertEquals("小明同学", api.getBasicUserInfo().getNickName());
		// Results unwind up the stack: nick's RESULT_OK finishes validate, and validate's result
		// then finishes phone with RESULT_OK.
		back(validate, nick);
		assertTrue(validate.isFinishing());
		back(phone, validate);
		assertTrue(phone.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
	}

	@Test
	public void phoneStepsCheckTheirFieldsAndTheServer() throws Exception {
		RegisterPhoneActivity phone = AppDriver.start(RegisterPhoneActivity.class, new Intent());
		// An empty field is rejected on the screen with phone_is_empty.
		tapExpecting(phone, R.id.next, phone.getString(R.string.phone_is_empty));
		type(phone, R.id.phone, "12345678901");
		// This number has 11 digits and is still rejected with phone_is_incorrect, so the check
		// tests more than the length.
		tapExpecting(phone, R.id.next, phone.getString(R.string.phone_is_incorrect));
		api.getVerificationCode(PHONE);
		// Registers PHONE through the API using the code requested just before, so the screen then
		// meets a number that is already taken.
		assertTrue(api.registerPhone(PHONE, "secret1", "", server.lastCode(PHONE)).isState());
		type(phone, R.id.phone, PHONE);
		phone.findViewById(R.id.next).performClick();
		// The latest dialog may be the loading one, which has no dialog_content, so the wait is
		// for a dialog that has it.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null // not the loading one
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content) != null, 5000));
		Dialog taken = ShadowDialog.getLatestDialog();
		assertEquals(phone.getString(R.string.has_register_prompt),
				((TextView) taken.findViewById(R.id.dialog_content)).getText().toString());
		AppDriver.screenshot(taken, "register-taken");
		taken.findViewById(R.id.dialog_ok).performClick();
		assertTrue(phone.isFinishing());
		// OK on the taken-number dialog ends the screen with result code 101 and puts the number
		// in the "phone" extra.
		assertEquals(101, shadowOf(phone).getResultCode());
		assertEquals(PHONE, shadowOf(phone).getResultIntent().getStringExtra("phone"));

		String other = "13900139000";
		api.getVerificationCode(other);
		Intent in = new Intent().putExtra("phone", other);
		// The validate screen is started directly with the "phone" extra that the phone screen
		// would pass.
		RegisterValidateActivity validate = AppDriver.start(RegisterValidateActivity.class, in);
		tapExpecting(validate, R.id.next, validate.getString(R.string.validate_is_empty));
		// Picks a code that surely differs from the real one: if the server sent "000000",
		// "111111" is typed, otherwise "000000".
		String wrong = server.lastCode(other).equals("000000") ? "111111" : "000000";
		type(validate, R.id.validate, wrong);
		tapExpecting(validate, R.id.next, "验证码错误");
		// A rejected code starts no next screen.
		assertNull(shadowOf(validate).getNextStartedActivity());

		// Passing the wrong code forward lets every check on the nick screen pass, so only the
		// final request can fail, at the server.
		RegisterNickActivity nick = AppDriver.start(RegisterNickActivity.class, in.putExtra("validatecode", wrong));
		tapExpecting(nick, R.id.next, nick.getString(R.string.password_is_empty));
		// "12345" has 5 characters and is refused with password_must_between_6_16; "secret12" has
		// 8 and passes.
		type(nick, R.id.password, "12345");
		tapExpecting(nick, R.id.next, nick.getString(R.string.password_must_between_6_16));
		type(nick, R.id.password, "secret12");
		type(nick, R.id.nick, "abc");
		// "abc" gets nick_btween_2_4 and an 11-character Chinese nick gets nick_btween_10_20,
		// while "abcd" passes the screen's checks.
		tapExpecting(nick, R.id.next, nick.getString(R.string.nick_btween_2_4));
		type(nick, R.id.nick, "一二三四五六七八九十一");
		tapExpecting(nick, R.id.next, nick.getString(R.string.nick_btween_10_20));
		type(nick, R.id.nick, "abcd");
		tapExpecting(nick, R.id.next, "验证码错误");
		assertFalse(nick.isFinishing());
		// The login fails, which shows the failed submit created no account for other.
		assertFalse(api.login(other, "secret12", null).isState());
	}

	@Test
	public void registersByEmailThenBindsAPhone() throws Exception {
		RegisterPhoneActivity phone = AppDriver.start(RegisterPhoneActivity.class, new Intent());
		// The email_reg link on the phone screen opens the email screen.
		phone.findViewById(R.id.email_reg).performClick();
		RegisterEmailActivity email = (RegisterEmailActivity) AppDriver.follow(phone, 3000);
		AppDriver.screenshot(email, "register-email");
		// The agreement hint opens UserAgreementActivity, and the email screen stays underneath
		// with its fields still in use.
		email.findViewById(R.id.user_agreement_hint).performClick();
		Activity terms = AppDriver.follow(email, 3000);
		assertTrue(terms instanceof UserAgreementActivity);
		AppDriver.screenshot(terms, "register-agreement");
		type(email, R.id.email, "xiaoming@example.com");
		type(email, R.id.nick, "小明");
		type(email, R.id.password, "secret12");
		tapExpecting(email, R.id.next, email.getString(R.string.email_register_success_get_points, 100));
		assertTrue(AppDriver.waitFor(email::isFinishing, 5000));
		assertTrue(QCardApplication.getInstance().isLogin());
		// After finishing, the email screen has started the bind screen, and its result is then
		// passed back to finish phone.
		RegisterBindPhoneActivity bind = (RegisterBindPhoneActivity) AppDriver.follow(email, 3000);
		back(phone, email);
		assertTrue(phone.isFinishing());
		AppDriver.screenshot(bind, "register-bind-phone");
		type(bind, R.id.phone, PHONE);
		bind.findViewById(R.id.get_validate).performClick();
		// The code request runs in the background, so the test waits until the server has a code
		// for PHONE.
		assertTrue(AppDriver.waitFor(() -> server.lastCode(PHONE) != null, 5000));
		type(bind, R.id.validate, server.lastCode(PHONE));
		// Binding the phone awards 20 points.
		tapExpecting(bind, R.id.finish, bind.getString(R.string.bind_mobile_get_points, 20));
		assertTrue(bind.isFinishing());
		assertEquals(PHONE, QCardApplication.getInstance().getCurrentUser().getMobile());
		// The phone number now logs in with the password set at email registration.
		assertTrue(api.login(PHONE, "secret12", null).isState());
	}

	@Test
	public void emailStepsCheckTheirFieldsAndTheServer() throws Exception {
		RegisterEmailActivity email = AppDriver.start(RegisterEmailActivity.class, new Intent());
		tapExpecting(email, R.id.next, email.getString(R.string.email_is_empty));
		type(email, R.id.email, "xiaoming@");
		tapExpecting(email, R.id.next, email.getString(R.string.email_is_incorrect));
		type(email, R.id.email, "xiaoming@example.com");
		tapExpecting(email, R.id.next, email.getString(R.string.password_is_empty));
		type(email, R.id.password, "secret12");
		// The first tap unticks the agreement, so next is refused with agree_user_agreement; the
		// second tap ticks it again.
		email.findViewById(R.id.user_agreement).performClick();
		tapExpecting(email, R.id.next, email.getString(R.string.agree_user_agreement));
		email.findViewById(R.id.user_agreement).performClick();
		// The address is registered through the API first, so the screen meets the server's
		// refusal for an e-mail that is already registered.
		assertTrue(api.registerEmail("xiaoming@example.com", "secret1", "").isState());
		tapExpecting(email, R.id.next, "该邮箱已注册");
		assertFalse(email.isFinishing());

		// The bind screen needs a logged-in user, so one is set up with a different number from
		// PHONE.
		AppDriver.loggedIn(server, "13700137000");
		RegisterBindPhoneActivity bind = AppDriver.start(RegisterBindPhoneActivity.class, new Intent());
		tapExpecting(bind, R.id.get_validate, bind.getString(R.string.phone_is_empty));
		// A 7-digit number is refused with phone_is_incorrect before any code is requested.
		type(bind, R.id.phone, "1380013");
		tapExpecting(bind, R.id.get_validate, bind.getString(R.string.phone_is_incorrect));
		type(bind, R.id.phone, PHONE);
		// Finish with no code typed is refused on the screen with validate_is_empty.
		tapExpecting(bind, R.id.finish, bind.getString(R.string.validate_is_empty));
		type(bind, R.id.validate, "000000");
		tapExpecting(bind, R.id.finish, "验证码错误");
		assertFalse(bind.isFinishing());
		// Cancel finishes the bind screen without binding.
		bind.findViewById(R.id.cancel).performClick();
		assertTrue(bind.isFinishing());
	}
}
