/*
 * Runs the app's real QCardHttpApi against a new replacement server for each test. The tests cover
 * the phone register, refuse and login flow and the points the login then reads. They also cover a
 * gzip-encoded reply from a throwaway JDK HttpServer, and ad paging with a total larger than one
 * page. The session is stored on the shared application and reset after each test.
 */
package com.galdemex.qcard.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdemex.qcard.AppDriver;
import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.parser.BasicTypeParser;
import com.galdemex.qcard.server.QCardServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own QCardHttpApi against a fresh replacement server. */
@RunWith(RobolectricTestRunner.class)
public class QCardHttpApiServerTest {
	private QCardServer server;
	private final QCardHttpApi api = QCardHttpApi.getInstance();
	private final QCardApplication app = QCardApplication.getInstance();

	@Before
	public void setUp() throws Exception {
		// A new server per test, so a phone registered in one test is unknown to the next.
		server = AppDriver.freshServer();
	}

	@After
	public void tearDown() {
		// The token and login flag live on the shared application, so they are cleared or the next
		// test would start logged in.
		app.setLogin(false);
		app.setToken(null);
	}

	@Test
	public void registerByPhoneLogInAndReadPoints() throws Exception {
		String phone = "13800000001";
		assertTrue(api.getVerificationCode(phone).isState());
		String code = server.lastCode(phone);
		// Picks a code that surely differs from the real one: "111111" when the real code is
		// "000000", otherwise "000000". The refusal must leave the phone unregistered for the next
		// call to succeed.
		assertFalse(api.registerPhone(phone, "secret1", "小明", "000000".equals(code) ? "111111" : "000000").isState());
		BasicType reg = api.registerPhone(phone, "secret1", "小明", code);
		assertTrue(reg.getError(), reg.isState());

		User refused = api.login(phone, "wrong12", null);
		assertFalse(refused.isState());
		// No token has been set on the application yet, so the points request is refused.
		assertFalse(api.getPoints().isState()); // no token yet

		User user = api.login(phone, "secret1", null);
		assertTrue(user.isState());
		app.setToken(user.getAccessToken());
		app.setLogin(true);
		// After registration the balance equals the award. The next assert checks that the award
		// is positive, so the equality is not just 0 == 0.
		assertEquals(reg.getAwardPoint(), api.getPoints().getPoint());
		assertTrue(reg.getAwardPoint() > 0);
	}

	@Test
	public void gzippedReplyIsUnzipped() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write("{\"state\":false,\"error\":\"密码错误\"}".getBytes(StandardCharsets.UTF_8));
		}
		// Port 0 lets the system pick a free port; the server listens on loopback only.
		HttpServer gzipServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gzipServer.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			// The Content-Length is the compressed size.
			ex.sendResponseHeaders(200, zipped.size());
			ex.getResponseBody().write(zipped.toByteArray());
			ex.close();
		});
		gzipServer.start();
		try {
			String url = "http://127.0.0.1:" + gzipServer.getAddress().getPort() + "/x";
			// Reading the error text proves the client unzipped the body; the raw gzip bytes would
			// not parse as JSON.
			BasicType reply = api.doHttpRequest(api.createHttpGet(url), new BasicTypeParser());
			assertEquals("密码错误", reply.getError());
		} finally {
			// stop(0) closes at once so the port is not held.
			gzipServer.stop(0);
		}
	}

	@Test
	public void adListPagesWithTrueTotal() throws Exception {
		// The two calls differ only in the last argument. The server holds 3 matching ads, so the
		// first reply carries 2 and the second carries the remaining 1.
		Group<Ad> first = api.getAdList("105", "C", 0, 2, 1);
		Group<Ad> second = api.getAdList("105", "C", 0, 2, 2);
		assertEquals(3, first.getTotal());
		assertEquals(2, first.size());
		assertEquals(1, second.size());
		// Different first ids show that the second reply is not the first page repeated.
		assertFalse(first.getData().get(0).getId().equals(second.getData().get(0).getId()));
	}
}
