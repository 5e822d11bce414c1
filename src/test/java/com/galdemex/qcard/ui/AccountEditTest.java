/*
 * Tests the four account-edit screens reached from settings rows 1 to 4, against a new server.
 * Each test logs in a phone or e-mail user, opens the settings screen, taps a row and starts the
 * screen it opens. It then types into fields, presses buttons and reads the toast each press leads
 * to. Results are checked on the server through the API, on the application's current user and on
 * the stored user row. Local field checks come before any request, so the order of the typed
 * values decides which message is expected.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.server.QCardServer;

/** Jobs 33-36: nickname, password, mobile and e-mail, each opened from the settings list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountEditTest {
	private final QCardApplication app = QCardApplication.getInstance();
	private final QCardHttpApi api = QCardHttpApi.getInstance();
	private QCardServer server;
	private SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		// A new server per test, so phone numbers and e-mail addresses registered in one test do
		// not collide with the next.
		server = AppDriver.freshServer();
		// The app keeps one user row (saveUser); the database outlives a test.
		QCardDBApi.getInstance(app).clearTable("user");
	}

	/** Settings of a logged-in user, then the screen its row ITEMID opens. */
	private Activity open(int itemId) throws Exception {
		// Each call starts a new settings screen and keeps it in settings, so a later
		// receiveResult goes to the latest one.
		settings = AppDriver.start(SettingActivity.class, new Intent());
		// Rows as the asserts show them: 1 opens the nickname screen, 2 the password screen, 3
		// mobile binding and 4 e-mail binding.
		SettingsTest.tapRow((ListView) settings.findViewById(R.id.list), itemId);
		// Waits up to 2 s and returns null if the row opens nothing.
		return AppDriver.follow(settings, 2000);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks BUTTON and returns the toast that follows (the request's, or the check's). */
	private static String press(Activity a, int button) {
		// Resetting first stops a toast from an earlier press from being read as this one.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// The wait's result is ignored; if no toast appears, getLatestToast is null and the next
		// line fails the test.
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		// The text is read from the R.id.toasttext view inside the toast's own view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
	}

	/** A user registered by e-mail (no mobile), logged in as LoginTask keeps it. */
	private User emailUser(String email) throws Exception {
		// An e-mail registration needs no code, and the address then logs in as the username.
		assertTrue(api.registerEmail(email, "secret1", "邮箱用户").isState());
		return AppDriver.logIn(email);
	}

	@Test
	public void changeNickAwardsPointsOnceAndUpdatesTheSettingsRow() throws Exception {
		// A phone user, so the settings screen offers mobile binding only once it is needed.
		AppDriver.loggedIn(server, "13800000011");
		Activity edit = open(1);
		assertTrue(edit instanceof EditNickActivity);
		AppDriver.screenshot(edit, "settings-edit-nick");
		// An empty nickname is refused before any request is sent.
		assertEquals(edit.getString(R.string.nick_is_empty), press(edit, R.id.ok));
		type(edit, R.id.new_nick, "abc");
		// A three-letter nickname is refused by the length check with nick_btween_10_20.
		assertEquals(edit.getString(R.string.nick_btween_10_20), press(edit, R.id.ok));
		type(edit, R.id.new_nick, "小明同学");
		// The first change awards 5 points; the second change below shows plain update_success, so
		// the award is given once.
		assertEquals("昵称修改成功，获得5积分", press(edit, R.id.ok));
		assertTrue(edit.isFinishing());
		assertEquals("小明同学", api.getBasicUserInfo().getNickName());
		assertEquals("小明同学", app.getCurrentUser().getNickName());
		// follow started the edit screen directly, so its result never reaches settings by itself
		// and is delivered by hand.
		shadowOf(settings).receiveResult(new Intent(edit, EditNickActivity.class), Activity.RESULT_OK, null);
		ListView list = (ListView) settings.findViewById(R.id.list);
		// The row is built again from the adapter, so this checks what the list shows after the
		// result.
		assertEquals("小明同学", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.label)).getText().toString());

		edit = open(1);
		type(edit, R.id.new_nick, "Tommy");
		assertEquals(edit.getString(R.string.update_success), press(edit, R.id.ok));
		assertEquals("Tommy", api.getBasicUserInfo().getNickName());
	}

	@Test
	public void changePasswordChecksTheFieldsAndTheOldPassword() throws Exception {
		AppDriver.loggedIn(server, "13800000012");
		Activity edit = open(2);
		assertTrue(edit instanceof EditPasswordActivity);
		AppDriver.screenshot(edit, "settings-edit-password");
		// The checks run in order: old password empty, new password empty, confirmation mismatch,
		// length, and only then the server's check of the old password.
		assertEquals(edit.getString(R.string.old_password_is_empty), press(edit, R.id.ok));
		type(edit, R.id.old_password, "secret1");
		assertEquals(edit.getString(R.string.new_password_is_empty), press(edit, R.id.ok));
		type(edit, R.id.new_password, "newpass1");
		type(edit, R.id.confirm_password, "newpass2");
		assertEquals(edit.getString(R.string.two_password_is_differect), press(edit, R.id.ok));
		type(edit, R.id.new_password, "short");
		type(edit, R.id.confirm_password, "short");
		assertEquals(edit.getString(R.string.password_must_between_6_16), press(edit, R.id.ok));
		type(edit, R.id.old_password, "wrong11");
		type(edit, R.id.new_password, "newpass1");
		type(edit, R.id.confirm_password, "newpass1");
		assertEquals(edit.getString(R.string.current_password_is_not_currect), press(edit, R.id.ok));
		// A wrong old password keeps the screen open and leaves the server password unchanged, as
		// the next login shows.
		assertFalse(edit.isFinishing());
		assertTrue(api.login("13800000012", "secret1", null).isState());

		type(edit, R.id.old_password, "secret1");
		assertEquals("密码修改成功，获得5积分", press(edit, R.id.ok));
		assertTrue(edit.isFinishing());
		assertFalse(api.login("13800000012", "secret1", null).isState());
		assertTrue(api.login("13800000012", "newpass1", null).isState());
		// The stored user (relogin at start) and the session both hold the new password.
		assertEquals("newpass1", QCardDBApi.getInstance(app).getUser().getPassword());

		edit = open(2);
		type(edit, R.id.old_password, "newpass1");
		type(edit, R.id.new_password, "newpass2");
		type(edit, R.id.confirm_password, "newpass2");
		// A second change gives update_success with no points.
		assertEquals(edit.getString(R.string.update_success), press(edit, R.id.ok));
		assertTrue(api.login("13800000012", "newpass2", null).isState());
	}

	@Test
	public void bindMobileNeedsTheRightCodeAndThenLeavesTheSettingsList() throws Exception {
		// An e-mail user has no mobile, so settings shows row 3.
		emailUser("amy@example.com");
		Activity bind = open(3);
		assertTrue(bind instanceof BindMobileActivity);
		assertEquals(bind.getString(R.string.phone_is_empty), press(bind, R.id.get_validate));
		type(bind, R.id.phone, "12345");
		// "12345" is refused by the local format check.
		assertEquals(bind.getString(R.string.phone_is_incorrect), press(bind, R.id.get_validate));
		type(bind, R.id.phone, "13900000021");
		bind.findViewById(R.id.get_validate).performClick();
		// Proves the code request reached the server for this number.
		assertTrue(AppDriver.waitFor(() -> server.lastCode("13900000021") != null, 10000));
		TextView codeButton = (TextView) bind.findViewById(R.id.get_validate);
		// The countdown ticks because waitFor moves the looper 100 ms per round; a text with a
		// seconds count from 50 to 59 shows it has started.
		assertTrue(AppDriver.waitFor(() -> codeButton.getText().toString().matches("5\\d秒后重新获取"), 5000));
		assertFalse(codeButton.isClickable());
		AppDriver.screenshot(bind, "settings-bind-mobile");
		assertEquals(bind.getString(R.string.validate_is_empty), press(bind, R.id.finish));
		// Picks a code that surely differs from the real one, as in the HTTP test.
		type(bind, R.id.validate, "000000".equals(server.lastCode("13900000021")) ? "111111" : "000000");
		assertEquals("验证码错误", press(bind, R.id.finish));
		assertFalse(bind.isFinishing());

		type(bind, R.id.validate, server.lastCode("13900000021"));
		assertEquals("手机绑定成功，获得20积分", press(bind, R.id.finish));
		assertTrue(bind.isFinishing());
		assertEquals("13900000021", api.getBasicUserInfo().getMobile());
		assertEquals("13900000021", app.getCurrentUser().getMobile());
		// After binding, the mobile number logs in with the account's password.
		assertTrue(api.login("13900000021", "secret1", null).isState());
		SettingActivity again = AppDriver.start(SettingActivity.class, new Intent());
		// A new settings screen no longer offers row 3.
		assertFalse(SettingsTest.hasRow((ListView) again.findViewById(R.id.list), 3));
	}

	@Test
	public void bindEmailChecksTheAddressAndKeepsAPhoneLoginName() throws Exception {
		// This address belongs to another account before the test user logs in, so binding it must
		// be refused.
		assertTrue(api.registerEmail("taken@example.com", "secret1", "别人").isState());
		AppDriver.loggedIn(server, "13800000013");
		Activity bind = open(4);
		assertTrue(bind instanceof BindEmailActivity);
		AppDriver.screenshot(bind, "settings-bind-email");
		assertEquals(bind.getString(R.string.email_is_empty), press(bind, R.id.ok));
		// "bob@example" is refused by the local format check, before any request.
		type(bind, R.id.email, "bob@example");
		assertEquals(bind.getString(R.string.email_is_incorrect), press(bind, R.id.ok));
		type(bind, R.id.email, "taken@example.com");
		// The server's refusal text is shown as it comes.
		assertEquals("该邮箱已被使用", press(bind, R.id.ok));
		type(bind, R.id.email, "bob@example.com");
		assertEquals("邮箱绑定成功，获得20积分", press(bind, R.id.ok));
		assertTrue(bind.isFinishing());
		assertEquals("bob@example.com", api.getBasicUserInfo().getEmail());
		assertTrue(api.login("bob@example.com", "secret1", null).isState());
		// A phone user's login name stays the phone number in both the session and the stored row,
		// even though the e-mail now logs in too.
		assertEquals("13800000013", app.getCurrentUser().getUsername());
		assertEquals("13800000013", QCardDBApi.getInstance(app).getUser().getUsername());
	}

	@Test
	public void bindEmailOfAnEmailUserBecomesItsLoginName() throws Exception {
		emailUser("old@example.com");
		Activity bind = open(4);
		type(bind, R.id.email, "new@example.com");
		assertEquals("邮箱绑定成功，获得20积分", press(bind, R.id.ok));
		// Unlike the phone case, an e-mail user's login name becomes the new address in both the
		// session and the stored row.
		assertEquals("new@example.com", app.getCurrentUser().getUsername());
		assertEquals("new@example.com", QCardDBApi.getInstance(app).getUser().getUsername());
		assertTrue(api.login("new@example.com", "secret1", null).isState());
	}
}
