/*
 * Stand-in for the QCard app's own server, which cannot be had: a small working replacement
 * on the JDK's HTTP server, listening on 127.0.0.1 only (port 18080 by default, the address
 * the app's manifest names). State lives in memory (Store); the catalogue is read at start from
 * stubs/server/catalog.json (system property qcard.catalog). Verification codes go nowhere
 * real: each one is printed and kept (lastCode).
 *
 * Start (from the project root; the port defaults to 18080):
 *   mvn -q -B test-compile && java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar com.galdemex.qcard.server.QCardServer 18080
 * Tests call QCardServer.start(port) for a fresh one and stop() it.
 *
 * Paths (relative to http://127.0.0.1:<port>/):
 *   API, JSON, as http/QCardHttpApi.java calls it: paipai/..., user/register/get_verification_code,
 *       system/index/get_city_list, system/index/get_all_areas. The token comes from Pragma-Token,
 *       a password from a POST form body only (never from the query).
 *   web/m/<aid>, web/s/<aid>     ad page (?token=<ticket> or the passport's session cookie signs in)
 *   web/app/<id>                 recommended app page
 *   passport?token=<ticket>&appid=3&url=<encoded>   checks the ticket, sets a web session, 302 to url
 *   help/gethelp.html, help/getpoints.html
 *   img/<name>.png               placeholder images named by the catalogue
 *   apk/<package>                the upgrade package that system/version's update_package names
 *   Sina Weibo OAuth 1.0 (HMAC-SHA1; consumer key/secret: catalog.json "weibo",
 *   i.e. qcard-local-key / qcard-local-secret; OAuth parameters in the query or an Authorization header):
 *     weibo/oauth/request_token  (oauth_callback)  -> oauth_token=..&oauth_token_secret=..&oauth_callback_confirmed=true
 *     weibo/oauth/authorize?oauth_token=..[&oauth_callback=..]  a page with a form (account name, "授权");
 *         submitting it (userId=<name>&action=allow) redirects to <callback>?oauth_token=..&oauth_verifier=..
 *     weibo/oauth/access_token  (oauth_token, oauth_verifier)  -> oauth_token=..&oauth_token_secret=..&user_id=..
 *     weibo/users/show[.json]   (signed with the access token; user_id optional) -> {"id","name","screen_name"}
 */
package com.galdemex.qcard.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QCardServer {

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;
	private final QCardWeb web;

	private QCardServer(int port) throws IOException {
		String base = "http://127.0.0.1:" + port + "/";
		String file = System.getProperty("qcard.catalog", "stubs/server/catalog.json");
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).replace("{base}", base);
		JsonObject catalog = JsonParser.parseString(text).getAsJsonObject();
		web = new QCardWeb(catalog, base);
		store = new Store(catalog, base, web);
		web.store = store;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "qcard-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
	}

	/** Starts a server with fresh state and the catalogue read anew. */
	public static QCardServer start(int port) throws IOException {
		QCardServer s = new QCardServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The verification code last made for a phone (or e-mail account), or null. */
	public String lastCode(String phone) {
		synchronized (store) {
			return store.lastCode(phone);
		}
	}

	/** What the server keeps for a push client id (device_token): {app_id, uid or null}, or null. */
	public String[] device(String deviceToken) {
		synchronized (store) {
			return store.device(deviceToken);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("[qcard-server] listening on http://127.0.0.1:" + port + "/");
	}

	// ---------------------------------------------------------------- HTTP

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			p.remove("password");
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(ex.getRequestMethod()) && ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				parse(body.toString(StandardCharsets.UTF_8), p);
			}
			path = URLDecoder.decode(path, StandardCharsets.UTF_8);
			QCardWeb.Page page;
			synchronized (store) {
				if (path.startsWith("paipai/") || path.startsWith("user/") || path.startsWith("system/")) {
					JsonObject r = api(path, p, ex.getRequestHeaders().getFirst("Pragma-Token"));
					page = QCardWeb.Page.text(r == null ? 404 : 200, r == null ? "{\"state\":false,\"error\":\"unknown path\"}" : r.toString());
					page.type = "application/json; charset=UTF-8";
				} else {
					String self = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + path;
					page = web.handle(ex.getRequestMethod(), path, p, ex.getRequestHeaders().getFirst("Cookie"),
							ex.getRequestHeaders().getFirst("Authorization"), self);
				}
			}
			send(ex, page);
		} catch (RuntimeException e) {
			e.printStackTrace();
			QCardWeb.Page page = QCardWeb.Page.text(500, "{\"state\":false,\"error\":\"服务器错误\"}");
			page.type = "application/json; charset=UTF-8";
			send(ex, page);
		}
	}

	private static void send(HttpExchange ex, QCardWeb.Page page) throws IOException {
		ex.getResponseHeaders().set("Content-Type", page.type);
		ex.getResponseHeaders().set("Connection", "close");
		for (Map.Entry<String, String> h : page.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(page.status, page.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(page.body);
		out.close();
	}

	// ---------------------------------------------------------------- API routes

	private JsonObject api(String path, Map<String, String> p, String token) {
		Store s = store;
		Store.User u = s.userByToken(token);
		switch (path) {
		// public
		case "paipai/system/version": return s.version();
		case "paipai/activity/get_ad_category": return s.categories();
		case "system/index/get_city_list": return s.cities();
		case "system/index/get_all_areas": return s.areas();
		case "paipai/activity/get_hottest_ads": return s.hotAds(p);
		case "paipai/activity/get_ads_list": return s.adList(p);
		case "paipai/activity/get_recommend_list": return s.recommendList();
		case "paipai/activity/get_app_recommend": return s.recommendApps();
		case "paipai/activity/get_dice": return s.dice();
		case "paipai/activity/get_winner_list": return s.winnerList(p);
		case "paipai/activity/get_ad_detail": return s.adDetail(u, p);
		case "paipai/activity/get_activity_detail": return s.eventDetail(u, p);
		case "user/register/get_verification_code": return s.getCode(p);
		case "paipai/user/verify_mobile_code": return s.verifyCode(p);
		case "paipai/user/register_mobile": return s.registerMobile(p);
		case "paipai/user/register_email": return s.registerEmail(p);
		case "paipai/user/login": return s.login(p);
		case "paipai/user/sina_login": return s.sinaLogin(p);
		case "paipai/user/login_with_token": return s.loginWithTicket(p);
		case "paipai/user/get_bind_mobile_status": return s.bindMobileStatus(p);
		case "paipai/user/forgot_password": return s.forgotPassword(p);
		case "paipai/user/verify_code_update_password": return s.resetPassword(p);
		case "paipai/notification/register_phone": return s.pushRegister(p);
		default:
		}
		if (u == null) {
			// play_dice is read on a raw thread that needs data.result_point.
			JsonObject r = path.equals("paipai/activity/play_dice") ? s.diceRefusal("请先登录") : Store.fail("请先登录");
			return knownAuthPath(path) ? r : null;
		}
		switch (path) {
		case "paipai/user/get_user_account_info": return s.accountInfo(u);
		case "paipai/user/update_user_account_info": return s.updateAccount(u, p);
		case "paipai/user/get_ticket": return s.getTicket(u);
		case "paipai/user/sso_verify_st": return s.verifyTicket(p);
		case "paipai/user/get_point": return s.points(u);
		case "paipai/user/get_point_detail_list": return s.pointList(u, p);
		case "paipai/activity/user_sign_in": return s.signIn(u);
		case "paipai/activity/follow_ad": return s.follow(u, p);
		case "paipai/activity/del_follow_ad": return s.unfollow(u, p);
		case "paipai/activity/get_ad_follow_status": return s.followStatus(u, p);
		case "paipai/activity/follow_ads_list": return s.followList(u, p);
		case "paipai/activity/join_ads_list": return s.joinList(u, p);
		case "paipai/activity/get_item_order_detail": return s.itemOrderDetail(u, p);
		case "paipai/activity/get_code_pic": return s.codePic(u, p);
		case "paipai/activity/update_order_address": return s.updateOrderAddress(u, p);
		case "paipai/activity/hit_treasure": return s.hitTreasure(u, p);
		case "paipai/activity/get_user_treasure_available_cnt": return s.treasureCount(u);
		case "paipai/activity/play_dice": return s.playDice(u);
		case "paipai/user/get_order_list": return s.orderList(u, p);
		case "paipai/user/get_order_detail": return s.orderDetail(u, p);
		case "paipai/user/get_user_address_list": return s.addressList(u);
		case "paipai/user/add_user_address": return s.addAddress(u, p);
		case "paipai/user/set_user_default_address": return s.setDefaultAddress(u, p);
		case "paipai/message/getUnreadMsgList": return s.unreadMessages(u, p);
		case "paipai/notification/user_login_phone": return s.pushLogin(u, p, true);
		case "paipai/notification/user_logout_phone": return s.pushLogin(u, p, false);
		case "paipai/third/bind_weibo": return s.bindWeibo(u, p);
		case "paipai/third/share": return s.share(u, p);
		default: return null;
		}
	}

	private static boolean knownAuthPath(String path) {
		return path.startsWith("paipai/user/") || path.startsWith("paipai/activity/") || path.startsWith("paipai/message/")
				|| path.startsWith("paipai/notification/") || path.startsWith("paipai/third/");
	}
}
