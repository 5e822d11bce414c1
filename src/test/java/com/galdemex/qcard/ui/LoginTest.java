/*
 * Exercises LoginActivity against a fresh local server: a valid login, the field checks made
 * before any request, the server's refusals and the daily sign-in offered after a login. setUp
 * registers one mobile account by asking for a verification code and reading it back from the
 * server, so every test starts with that account known. Results are read from what the app leaves
 * behind: the latest toast, whether the screen finishes, the stored user, the login flag and the
 * DataService starts queued on the application shadow. services() drains that queue, so each call
 * sees only the starts made since the previous one.
 */
package com.galdemex.qcard.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.R;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.db.QCardDBApi;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.preference.Preference;
import com.galdemex.qcard.server.QCardServer;

/** Job 25: log in with e-mail or mobile and password; job 31: the daily sign-in after a login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	/**
	 * The account registered in setUp, with password secret1.
	 */
	private static final String PHONE = "13800000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private QCardServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.freshServer();
		QCardDBApi.getInstance(app).clearTable("user"); // the DB helper outlives a test
		QCardHttpApi api = QCardHttpApi.getInstance();
		// The code is requested first so that the server has one to return through lastCode;
		// registration must succeed, or every test would start without the account.
		api.getVerificationCode(PHONE);
		assertTrue(api.registerPhone(PHONE, "secret1", "小明", server.lastCode(PHONE)).isState());
	}

	/**
	 * Fills both fields on a new LoginActivity and presses login; the outcome arrives later, so
	 * callers wait on isFinishing or on the toast.
	 */
	private LoginActivity login(String user, String password) {
		LoginActivity login = AppDriver.start(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/**
	 * Text of the latest toast, read from the toasttext view of its custom layout; null when no
	 * toast has been shown since the last ShadowToast.reset.
	 */
	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
	}

	/** The DataService starts asked for so far, by flag (each taken once). */
	private List<Intent> services() {
		List<Intent> all = new ArrayList<Intent>();
		// Each getNextStartedService call removes one intent, so this loop empties the queue.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			all.add(i);
		}
		return all;
	}

	/**
	 * The flag extra of each start, in order, with 0 for an intent that has none.
	 */
	private static List<Integer> flags(List<Intent> services) {
		List<Integer> flags = new ArrayList<Integer>();
		for (Intent i : services) {
			flags.add(i.getIntExtra("flag", 0));
		}
		return flags;
	}

	@Test
	public void mobileAndPasswordLogIn() throws Exception {
		LoginActivity login = AppDriver.start(LoginActivity.class, new Intent());
		AppDriver.screenshot(login, "login-login");
		// The operation button is checked before logging in, and its MoreActivity start is taken
		// off the queue so it does not mix with what the login starts.
		assertEquals(View.VISIBLE, login.findViewById(R.id.operation).getVisibility());
		login.findViewById(R.id.operation).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		((EditText) login.findViewById(R.id.username)).setText(PHONE);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		// A successful login finishes the screen with RESULT_OK, shows the success toast, sets the
		// login flag and stores the account with the password as typed.
		assertTrue(AppDriver.waitFor(login::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(login.getString(R.string.login_success), toast());
		assertTrue(QCardApplication.getInstance().isLogin());
		User stored = QCardDBApi.getInstance(app).getUser();
		assertEquals(PHONE, stored.getUsername());
		assertEquals("secret1", stored.getPassword());
		// The kept token is the server's: it answers for this account.
		assertEquals("小明", QCardHttpApi.getInstance().getBasicUserInfo().getNickName());
		// Both flags 2 and 5 must be among the DataService starts; flag 5 is the sign-in start
		// that the daily sign-in test runs by hand.
		assertTrue(flags(services()).containsAll(List.of(2, 5)));
	}

	@Test
	public void fieldChecksStopBadInputBeforeTheServer() throws Exception {
		LoginActivity login = AppDriver.start(LoginActivity.class, new Intent());
		EditText user = (EditText) login.findViewById(R.id.username), password = (EditText) login.findViewById(R.id.password);
		user.getText().append("\n"); // Enter in the account field goes on to the password
		assertTrue(password.hasFocus());
		password.getText().append("\n"); // Enter in the password field logs in
		assertEquals(login.getString(R.string.username_is_empty), toast());
		// Each case gives the account, the password and the name of the expected string resource,
		// which is looked up by name at run time. A seven-digit number and an e-mail without a dot
		// in its domain are both username_is_incorrect, and passwords of 5 and 17 characters fall
		// outside 6 to 16.
		String[][] cases = { { PHONE, "", "password_is_empty" }, { "1380000", "secret1", "username_is_incorrect" },
				{ "ming@example", "secret1", "username_is_incorrect" }, { "ming@example.com", "12345", "password_must_between_6_16" },
				{ PHONE, "12345678901234567", "password_must_between_6_16" } };
		for (String[] c : cases) {
			user.setText(c[0]);
			password.setText(c[1]);
			login.findViewById(R.id.login).performClick();
			// The account/password pair labels the assertion, so a failing case is named in the
			// message.
			assertEquals(c[0] + "/" + c[1], login.getString(login.getResources().getIdentifier(c[2], "string", app.getPackageName())), toast());
		}
		// Half a second lets any late work run; still nothing may have finished the screen, logged
		// in or started a DataService.
		AppDriver.settle(500);
		assertFalse(login.isFinishing());
		assertFalse(QCardApplication.getInstance().isLogin());
		assertTrue(services().isEmpty());
	}

	@Test
	public void serverRefusesWrongPasswordAndUnknownAccount() throws Exception {
		// A second account, by e-mail with another password, so each account's password is wrong
		// for the other.
		QCardHttpApi.getInstance().registerEmail("ming@example.com", "secret2", "小红");
		// A wrong password on either account gives the same message, while an unregistered number
		// gives the account-not-found message.
		String[][] cases = { { PHONE, "secret2", "用户名或密码错误" }, { "ming@example.com", "secret1", "用户名或密码错误" },
				{ "13900000009", "secret1", "该账号不存在" } };
		for (String[] c : cases) {
			LoginActivity login = login(c[0], c[1]);
			assertTrue(c[0], AppDriver.waitFor(() -> c[2].equals(toast()), 5000));
			assertFalse(login.isFinishing());
			// Reset so that the next case's wait cannot match this case's toast.
			ShadowToast.reset();
		}
		assertFalse(QCardApplication.getInstance().isLogin());
		// A refused login stores no user.
		assertNull(QCardDBApi.getInstance(app).getUser());
		assertTrue(services().isEmpty());
		// Last, the e-mail account with its own password does log in, so the refusals above came
		// from the wrong credentials.
		assertTrue(AppDriver.waitFor(login("ming@example.com", "secret2")::isFinishing, 5000));
	}

	@Test
	public void dailySignInAwardsPointsOncePerDay() throws Exception {
		assertTrue(AppDriver.waitFor(login(PHONE, "secret1")::isFinishing, 5000));
		// Points are read from the server before the sign-in so the award can be measured as the
		// difference.
		int before = QCardHttpApi.getInstance().getPoints().getPoint();
		Intent signIn = null;
		// The last start with flag 5 is taken as the sign-in request.
		for (Intent i : services()) {
			if (i.getIntExtra("flag", 0) == 5) {
				signIn = i;
			}
		}
		// The DataService is run by hand with that intent, since Robolectric only records service
		// starts and does not run them.
		Robolectric.buildService(DataService.class, signIn).create().startCommand(0, 1);
		// 1900 ms and then another 200 ms bracket the 2000 ms delay: just before it there is no
		// sign-in dialog, and just after it one is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(signInDialog()); // offered after 2 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(signInDialog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppDriver.screenshot(dialog, "login-signin");
		dialog.findViewById(R.id.dialog_ok).performClick();
		// The toast starts with the success phrase once the server answers; its full text must be
		// the award string filled with the server's actual increase, which must be more than zero.
		assertTrue(AppDriver.waitFor(() -> toast() != null && toast().startsWith("签到成功"), 5000));
		int award = QCardHttpApi.getInstance().getPoints().getPoint() - before;
		assertTrue(award > 0);
		assertEquals(app.getString(R.string.signin_everyday_get_points, award), toast());
		// Signed in today: the next login does not offer it again.
		assertTrue(AppDriver.waitFor(login(PHONE, "secret1")::isFinishing, 5000));
		// Of the two flags, only 2 appears again on the second login.
		List<Integer> flags = flags(services());
		assertTrue(flags.contains(2));
		assertFalse(flags.contains(5));
	}

	/**
	 * True only for a shown dialog that has the dialog_content1 view, which tells the sign-in
	 * dialog apart from other dialogs.
	 */
	private boolean signInDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.dialog_content1) != null;
	}

	/** A stored user whose password no longer holds: the start screen's re-login fails, and no sign-in is offered. */
	@Test
	public void failedReLoginOffersNoSignIn() throws Exception {
		// The same stored preferences as in LinkTest, then a stored user with a wrong password for
		// the welcome screen to log in with.
		Preference pref = new Preference(app);
		pref.setPrivacy(false);
		pref.setFirst(false);
		pref.setCity(new City("105", "杭州"));
		User old = new User();
		old.setId("1");
		old.setUsername(PHONE);
		old.setPassword("secret9");
		QCardDBApi.getInstance(app).saveUser(old);
		WelcomeActivity welcome = AppDriver.start(WelcomeActivity.class, new Intent());
		// Waits until the welcome screen starts its next screen; by then the re-login has come
		// back with the server's refusal toast.
		assertTrue(AppDriver.waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null, 10000));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(QCardApplication.getInstance().isLogin());
		// A failed re-login must not start the sign-in service (flag 5).
		assertFalse(flags(services()).contains(5));
	}
}
