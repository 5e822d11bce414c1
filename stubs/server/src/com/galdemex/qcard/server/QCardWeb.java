/*
 * Stand-in for the web side of the QCard app's own server and for the Sina Weibo OAuth 1.0
 * service, neither of which can be had. Part of the replacement backend in stubs/server (see
 * QCardServer for the paths). It serves the plain pages the app opens (ad pages, the passport
 * redirect, the help pages), the placeholder images the catalogue names, the upgrade package,
 * and a small Weibo: request token, authorize page, access token, user info, and the statuses
 * that a share posts. OAuth requests are checked against the consumer in catalog.json
 * (HMAC-SHA1 signatures, RFC 5849).
 */
package com.galdemex.qcard.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class QCardWeb {

	/** One answer: status, content type, body, extra headers. */
	static final class Page {
		int status = 200;
		String type = "text/html; charset=UTF-8";
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		static Page html(int status, String title, String body) {
			Page p = new Page();
			p.status = status;
			p.body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			return p;
		}

		static Page text(int status, String text) {
			Page p = new Page();
			p.status = status;
			p.type = "text/plain; charset=UTF-8";
			p.body = text.getBytes(StandardCharsets.UTF_8);
			return p;
		}

		static Page redirect(String location) {
			Page p = html(302, "跳转", "<a href=\"" + esc(location) + "\">继续</a>");
			p.headers.put("Location", location);
			return p;
		}
	}

	private final JsonObject catalog;
	private final String base;
	Store store;
	private final SecureRandom secure = new SecureRandom();

	private final Map<String, String> webSessions = new HashMap<String, String>(); // cookie -> ticket
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>(); // token -> {secret, callback, verifier, sina uid}
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();  // token -> {secret, sina uid}
	private final Map<String, String> sinaUsers = new LinkedHashMap<String, String>();  // sina uid -> screen name
	final List<String[]> statuses = new ArrayList<String[]>();                          // {sina uid, text}
	private long nextSinaUid = 2000000001L;

	QCardWeb(JsonObject catalog, String base) {
		this.catalog = catalog;
		this.base = base;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String token() {
		return Long.toHexString(secure.nextLong()) + Long.toHexString(secure.nextLong());
	}

	/**
	 * Answers a non-API path. path has no leading slash; p holds query and form parameters;
	 * cookie is the Cookie header; authorization the Authorization header; self the URL the
	 * client addressed (scheme, host, port and path, for OAuth signatures).
	 */
	Page handle(String method, String path, Map<String, String> p, String cookie, String authorization, String self) throws IOException {
		if (path.startsWith("web/m/") || path.startsWith("web/s/")) return adPage(path.substring(6), p, cookie);
		if (path.startsWith("web/app/")) return appPage(path.substring(8));
		if (path.equals("passport")) return passport(p);
		if (path.equals("help/gethelp.html")) return help();
		if (path.equals("help/getpoints.html")) return getPoints();
		if (path.startsWith("img/") && path.endsWith(".png")) return image(path.substring(4));
		if (path.startsWith("apk/")) return apk(path.substring(4));
		if (path.startsWith("weibo/")) return weibo(method, path.substring(6), p, authorization, self);
		return Page.html(404, "页面不存在", "");
	}

	// ---------------------------------------------------------------- QCard web pages

	private Store.User webUser(Map<String, String> p, String cookie) {
		Store.User u = store.ticketUser(p.get("token"), true);
		if (u == null && cookie != null)
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("qcard_session") && webSessions.containsKey(kv[1]))
					u = store.ticketUser(webSessions.get(kv[1]), true);
			}
		return u;
	}

	private Page adPage(String aid, Map<String, String> p, String cookie) {
		JsonObject ad = null;
		for (JsonElement e : catalog.getAsJsonArray("ads"))
			if (Store.str(e.getAsJsonObject(), "id").equals(aid)) ad = e.getAsJsonObject();
		if (ad == null) return Page.html(404, "福利不存在", "<p>" + esc(aid) + "</p>");
		Store.User u = webUser(p, cookie);
		StringBuilder b = new StringBuilder();
		b.append("<p id=\"who\">").append(u == null ? "未登录" : "您好," + esc(u.nick)).append("</p>");
		b.append("<img src=\"").append(base).append("img/").append(esc(aid)).append(".png\" width=\"100%\">");
		b.append("<p id=\"desc\">").append(esc(Store.str(ad, "desc"))).append("</p>");
		if (ad.has("cnt_title")) {
			JsonObject c = ad.getAsJsonObject("cnt_title");
			b.append("<p>").append(esc(Store.str(c, "text"))).append(":").append(esc(Store.str(c, "c1")));
			if (c.has("c2")) b.append("/").append(esc(Store.str(c, "c2")));
			b.append("</p>");
		}
		if (ad.has("cost_score")) b.append("<p>每次消耗").append(ad.get("cost_score").getAsInt()).append("积分</p>");
		return Page.html(200, Store.str(ad, "title"), b.toString());
	}

	private Page appPage(String id) {
		for (JsonElement e : catalog.getAsJsonArray("apps")) {
			JsonObject a = e.getAsJsonObject();
			if (Store.str(a, "app_id").equals(id))
				return Page.html(200, Store.str(a, "app_name"), "<p>" + esc(Store.str(a, "app_des")) + "</p>");
		}
		return Page.html(404, "应用不存在", "");
	}

	private Page passport(Map<String, String> p) {
		String url = p.get("url");
		if (Store.empty(url)) return Page.html(400, "缺少跳转地址", "");
		Page r = Page.redirect(url);
		// A fresh ticket opens a web session; a stale or unknown one goes on without it.
		if (store.ticketUser(p.get("token"), true) != null) {
			String session = token();
			webSessions.put(session, p.get("token"));
			r.headers.put("Set-Cookie", "qcard_session=" + session + "; Path=/; HttpOnly");
		}
		return r;
	}

	private Page help() {
		return Page.html(200, "帮助", "<p>注册或登录后,可以收藏福利、参加积分夺宝和摇骰子。</p>"
				+ "<p>中奖的实物奖品须填写收货地址,兑换码在“我的订单”里查看。</p>"
				+ "<p>忘记密码时,可在登录页通过手机验证码或邮箱找回。</p>");
	}

	private Page getPoints() {
		JsonObject a = catalog.getAsJsonObject("awards");
		String[][] rows = { { "register", "注册" }, { "bind_mobile", "绑定手机" }, { "bind_email", "绑定邮箱" },
				{ "nickname", "修改昵称" }, { "password", "修改密码" }, { "follow_ad", "收藏福利" },
				{ "bind_weibo", "绑定新浪微博" }, { "share", "分享到微博" }, { "sign_everyday", "每日签到" },
				{ "sign_5day", "连续签到5天" } };
		StringBuilder b = new StringBuilder("<ul>");
		for (String[] r : rows)
			b.append("<li>").append(r[1]).append(":").append(a.get(r[0]).getAsInt()).append("积分</li>");
		return Page.html(200, "如何获得积分", b.append("</ul>").toString());
	}

	private Page image(String name) {
		// Each image name gets one flat colour here, not a real ad picture. The colour comes from
		// the name's hash: masking with 0xBFBFBF and setting 0x404040 keeps every channel at 0x40
		// or above, so no placeholder comes out near black.
		final int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
		Page p = new Page();
		p.type = "image/png";
		p.body = png(128, 96, new int[][] { { rgb } }, 128);
		return p;
	}

	private Page apk(String name) throws IOException {
		if (!name.equals(Store.str(catalog.getAsJsonObject("version"), "package"))) return Page.html(404, "文件不存在", "");
		// The body is a zip that holds one text entry and no Android manifest or code. It is still
		// sent with the APK content type, so an installer given it would refuse it, whereas a real
		// upgrade package installs.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("Upgrade package served by the replacement QCard server, version "
				+ Store.str(catalog.getAsJsonObject("version"), "max") + ". Not an installable app.\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		Page p = new Page();
		p.type = "application/vnd.android.package-archive";
		p.body = out.toByteArray();
		return p;
	}

	// ---------------------------------------------------------------- images

	/** A PNG of w x h pixels from a grid of RGB cells, each cell cell x cell pixels. */
	static byte[] png(int w, int h, int[][] cells, int cell) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				int[] row = cells[Math.min(y / cell, cells.length - 1)];
				for (int x = 0; x < w; x++) {
					int c = row[Math.min(x / cell, row.length - 1)];
					raw.write(c >> 16 & 255);
					raw.write(c >> 8 & 255);
					raw.write(c & 255);
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw.toByteArray());
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, w);
			int32(ihdr, h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16 & 255);
		o.write(v >>> 8 & 255);
		o.write(v & 255);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	/** The code picture: each character of the code a row of its 8 bits, black for 1, in a white border. */
	static byte[] codePng(String code) {
		byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
		int[][] cells = new int[bytes.length + 2][10];
		for (int[] row : cells)
			java.util.Arrays.fill(row, 0xFFFFFF);
		for (int i = 0; i < bytes.length; i++)
			for (int b = 0; b < 8; b++)
				if ((bytes[i] >> (7 - b) & 1) == 1) cells[i + 1][b + 1] = 0;
		return png(80, cells.length * 8, cells, 8);
	}

	// ---------------------------------------------------------------- Weibo OAuth 1.0

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Sina uid that an access token and its secret belong to, or null. */
	String userOf(String token, String secret) {
		String[] a = token == null ? null : accessTokens.get(token);
		return a != null && a[0].equals(secret) ? a[1] : null;
	}

	/** Posts a status for the owner of an access token (what a share does on Weibo). */
	boolean post(String token, String text) {
		String[] a = token == null ? null : accessTokens.get(token);
		if (a == null) return false;
		statuses.add(new String[] { a[1], text });
		return true;
	}

	/**
	 * Collects the oauth_* and other parameters of a request and checks the consumer and the
	 * HMAC-SHA1 signature with the given token secret. Returns an error text, or null when valid.
	 */
	private String checkSignature(String method, Map<String, String> p, String tokenSecret, String self) {
		// Unlike a service that follows RFC 5849, this check never reads oauth_timestamp or
		// oauth_nonce. A request sent again with the same values, at any later time, still passes
		// as long as its signature matches.
		JsonObject c = catalog.getAsJsonObject("weibo");
		if (!Store.str(c, "consumer_key").equals(p.get("oauth_consumer_key"))) return "unknown consumer";
		if (!"HMAC-SHA1".equals(p.get("oauth_signature_method"))) return "unsupported signature method";
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) sorted.put(enc(e.getKey()), enc(e.getValue()));
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet())
			params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		String baseString = method.toUpperCase() + "&" + enc(self) + "&" + enc(params.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			String key = enc(Store.str(c, "consumer_secret")) + "&" + enc(tokenSecret == null ? "" : tokenSecret);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(p.get("oauth_signature")) ? null : "signature_invalid";
		} catch (Exception e) {
			return "signature_invalid";
		}
	}

	/** Adds the parameters of an "Authorization: OAuth k="v", ..." header. */
	private static Map<String, String> withHeader(Map<String, String> p, String authorization) {
		Map<String, String> all = new HashMap<String, String>(p);
		if (authorization != null && authorization.startsWith("OAuth ")) {
			for (String part : authorization.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2)
					all.put(kv[0].trim(), java.net.URLDecoder.decode(kv[1].trim().replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
		}
		return all;
	}

	private Page weibo(String method, String path, Map<String, String> query, String authorization, String self) {
		Map<String, String> p = withHeader(query, authorization);
		if (path.equals("oauth/request_token")) {
			String err = checkSignature(method, p, null, self);
			if (err != null) return Page.text(401, err);
			String t = token(), s = token();
			requestTokens.put(t, new String[] { s, p.get("oauth_callback"), null, null });
			return Page.text(200, "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true");
		}
		// Weibo's own authorize page signs the user in with an account and password. Here any
		// non-empty name counts as a Weibo account and no password is asked. A name not seen
		// before gets the next number from nextSinaUid, and the same name typed later maps back to
		// the same uid.
		if (path.equals("oauth/authorize")) {
			String[] rt = requestTokens.get(p.get("oauth_token"));
			if (rt == null) return Page.html(401, "授权失败", "<p>oauth_token 无效</p>");
			String callback = !Store.empty(p.get("oauth_callback")) ? p.get("oauth_callback") : rt[1];
			String name = p.get("userId");
			if (Store.empty(name) || !"allow".equals(p.get("action")))
				return Page.html(200, "新浪微博授权", "<form action=\"" + base + "weibo/oauth/authorize\" method=\"get\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + esc(p.get("oauth_token")) + "\">"
						+ (Store.empty(p.get("oauth_callback")) ? "" : "<input type=\"hidden\" name=\"oauth_callback\" value=\"" + esc(callback) + "\">")
						+ "<p>微博账号 <input name=\"userId\" value=\"微博用户\"></p>"
						+ "<button type=\"submit\" name=\"action\" value=\"allow\">授权</button></form>");
			String uid = null;
			for (Map.Entry<String, String> e : sinaUsers.entrySet())
				if (e.getValue().equals(name)) uid = e.getKey();
			if (uid == null) {
				uid = String.valueOf(nextSinaUid++);
				sinaUsers.put(uid, name);
			}
			rt[2] = String.valueOf(100000 + secure.nextInt(900000));
			rt[3] = uid;
			if (Store.empty(callback) || "oob".equals(callback))
				return Page.html(200, "授权成功", "<p>授权码 <b id=\"verifier\">" + rt[2] + "</b></p>");
			return Page.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(p.get("oauth_token"))
					+ "&oauth_verifier=" + rt[2]);
		}
		if (path.equals("oauth/access_token")) {
			String[] rt = requestTokens.get(p.get("oauth_token"));
			if (rt == null) return Page.text(401, "token_rejected");
			String err = checkSignature(method, p, rt[0], self);
			if (err != null) return Page.text(401, err);
			if (rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) return Page.text(401, "verifier_invalid");
			requestTokens.remove(p.get("oauth_token"));
			String t = token(), s = token();
			accessTokens.put(t, new String[] { s, rt[3] });
			return Page.text(200, "oauth_token=" + t + "&oauth_token_secret=" + s + "&user_id=" + rt[3]);
		}
		// Weibo's users/show answers with a full profile, including location, description and
		// avatar URLs. This stub sends only id, name and screen_name, and both of the last two
		// carry the name typed on the authorize page.
		if (path.equals("users/show") || path.equals("users/show.json")) {
			String[] at = accessTokens.get(p.get("oauth_token"));
			if (at == null) return json(401, "{\"error\":\"token_rejected\"}");
			String err = checkSignature(method, p, at[0], self);
			if (err != null) return json(401, "{\"error\":\"" + err + "\"}");
			String uid = !Store.empty(p.get("user_id")) ? p.get("user_id") : at[1];
			if (!sinaUsers.containsKey(uid)) return json(404, "{\"error\":\"user does not exist\"}");
			JsonObject o = new JsonObject();
			o.addProperty("id", Long.parseLong(uid));
			o.addProperty("name", sinaUsers.get(uid));
			o.addProperty("screen_name", sinaUsers.get(uid));
			return json(200, o.toString());
		}
		return Page.text(404, "not found");
	}

	private static Page json(int status, String body) {
		Page p = Page.text(status, body);
		p.type = "application/json; charset=UTF-8";
		return p;
	}
}
