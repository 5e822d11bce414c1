/*
 * Stand-in for the state and rules of the QCard app's own server, which cannot be had.
 * Part of the replacement backend in stubs/server (see QCardServer). It keeps, in memory, the
 * users, access tokens, service tickets, verification codes, points and their ledger, sign-in
 * days, favourites, item orders and delivery orders, addresses, winners, messages and push
 * registrations, and answers each API path with JSON computed from that state and from the
 * catalogue file (catalog.json) read at start.
 */
package com.galdemex.qcard.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Store {

	static final class User {
		String uid, email, mobile, password, nick;
		String sinaUid, sinaName, sinaToken, sinaSecret;
		int points;
		LocalDate lastSignIn;
		int streak;
		final Set<String> tasks = new HashSet<String>();
		final Map<String, Integer> triesUsed = new HashMap<String, Integer>();
		final List<String> follows = new ArrayList<String>(); // ad ids, oldest first
	}

	static final class ItemOrder {
		String id, uid, adId, categoryId, title, desc, itemId, itemType, itemName, codeNo, codeName;
		String status, created, validBegin, validEnd;
		boolean hasAddress;
		Shipping shipping;
	}

	static final class Shipping {
		String id, receiveUser, receivePhone, receiveAddr, addressId, sendNo, checkinDate;
		int status;
	}

	static final class Address {
		String id, uid, receiver, mobile, provinceName, cityName, areaName, address, postCode;
		int province, city, area;
		boolean isDefault;
	}

	private final JsonObject catalog;
	private final String base;
	private final QCardWeb weibo;
	private final Random random;
	private final SecureRandom secure = new SecureRandom();

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>();      // access token -> uid
	private final Map<String, String[]> tickets = new HashMap<String, String[]>(); // ticket -> {uid, expiry ms}
	private final Map<String, String> codes = new HashMap<String, String>();       // phone or e-mail -> code
	private final List<String[]> ledger = new ArrayList<String[]>();              // {uid, point, title, time}
	private final List<ItemOrder> orders = new ArrayList<ItemOrder>();
	private final List<Address> addresses = new ArrayList<Address>();
	private final List<String[]> winners = new ArrayList<String[]>();             // {type, occur s, name, item}
	private final List<String[]> messages = new ArrayList<String[]>();            // {id, uid, content, is_read}
	private final Map<String, String[]> devices = new HashMap<String, String[]>(); // device_token -> {app_id, uid}
	private final Map<String, Integer> stock = new HashMap<String, Integer>();     // treasure ad -> prizes left
	private final Map<String, Set<String>> players = new HashMap<String, Set<String>>(); // treasure ad -> uids
	private int nextUid = 10001, nextId = 1;

	Store(JsonObject catalog, String base, QCardWeb weibo) {
		this.catalog = catalog;
		this.base = base;
		this.weibo = weibo;
		String seed = System.getProperty("qcard.seed");
		this.random = seed != null ? new Random(Long.parseLong(seed)) : new Random();
		for (JsonElement e : catalog.getAsJsonArray("ads")) {
			JsonObject ad = e.getAsJsonObject();
			if (ad.has("prize"))
				stock.put(str(ad, "id"), ad.getAsJsonObject("prize").get("stock").getAsInt());
		}
	}

	// ---------------------------------------------------------------- helpers

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0 || "null".equals(s);
	}

	static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("state", true);
		r.addProperty("error", "");
		return r;
	}

	static JsonObject fail(String error) {
		JsonObject r = new JsonObject();
		r.addProperty("state", false);
		r.addProperty("error", error);
		return r;
	}

	static int num(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String token() {
		return Long.toHexString(secure.nextLong()) + Long.toHexString(secure.nextLong());
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(secure.nextInt(10));
		return sb.toString();
	}

	/** One page of a list with the true total. */
	static JsonObject page(List<JsonObject> all, Map<String, String> p) {
		int size = num(p, "page_size", 20), page = num(p, "page", 1);
		if (size <= 0) size = 20;
		if (page < 1) page = 1;
		JsonObject r = ok();
		r.addProperty("total", all.size());
		JsonArray data = new JsonArray();
		for (int i = (page - 1) * size; i < all.size() && i < page * size; i++)
			data.add(all.get(i));
		r.add("data", data);
		return r;
	}

	private JsonObject withAward(JsonObject r, int award) {
		r.addProperty("awardpoint", award);
		return r;
	}

	private void addPoints(User u, int point, String title) {
		u.points += point;
		ledger.add(new String[] { u.uid, String.valueOf(point), title, now() });
	}

	/** Points for a one-time task: given the first time only, 0 after. */
	private int award(User u, String task, String title) {
		if (!u.tasks.add(task)) return 0;
		int point = catalog.getAsJsonObject("awards").get(task).getAsInt();
		addPoints(u, point, title);
		return point;
	}

	private String displayName(User u) {
		if (!empty(u.mobile)) return u.mobile;
		if (!empty(u.email)) return u.email;
		return u.nick;
	}

	User userByToken(String token) {
		String uid = token == null ? null : tokens.get(token);
		return uid == null ? null : users.get(uid);
	}

	private User byAccount(String account) {
		if (empty(account)) return null;
		for (User u : users.values())
			if (account.equalsIgnoreCase(u.email) || account.equals(u.mobile)) return u;
		return null;
	}

	String lastCode(String phone) {
		return codes.get(phone);
	}

	private boolean codeMatches(String account, String code) {
		return !empty(code) && code.equals(codes.get(account));
	}

	private String makeCode(String account) {
		String code = digits(6);
		codes.put(account, code);
		// No SMS or e-mail leaves this stub. The six-digit code is only printed to standard output
		// and kept in codes, where a real service would send it to the phone or mailbox being
		// checked.
		System.out.println("[qcard-server] verification code for " + account + ": " + code);
		return code;
	}

	// ---------------------------------------------------------------- catalogue

	private JsonObject ad(String id) {
		for (JsonElement e : catalog.getAsJsonArray("ads"))
			if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
		return null;
	}

	private static boolean inCity(JsonObject ad, String cityId) {
		if (empty(cityId)) return true;
		for (JsonElement c : ad.getAsJsonArray("cities"))
			if (c.getAsString().equals(cityId)) return true;
		return false;
	}

	private int followers(String adId) {
		int n = 0;
		for (User u : users.values())
			if (u.follows.contains(adId)) n++;
		return n;
	}

	/** An ad as AdParser reads it, with its counts taken from the state. */
	private JsonObject adJson(JsonObject ad) {
		String id = str(ad, "id");
		JsonObject o = new JsonObject();
		for (String k : new String[] { "id", "category_id", "title", "desc" })
			o.addProperty(k, str(ad, k));
		o.addProperty("remaining_time", ad.get("remaining_time").getAsInt());
		o.addProperty("link", base + "web/m/" + id);
		o.addProperty("display_img", base + "img/" + id + ".png");
		o.addProperty("thumbnails_img", base + "img/" + id + "_s.png");
		o.addProperty("share_default_text", str(ad, "title") + " " + base + "web/m/" + id);
		o.addProperty("collect_count", ad.get("collect_count").getAsInt() + followers(id));
		o.addProperty("cost_score", ad.has("cost_score") ? ad.get("cost_score").getAsInt() : 0);
		o.addProperty("pic_width", ad.get("pic_width").getAsInt());
		o.addProperty("pic_height", ad.get("pic_height").getAsInt());
		if (ad.has("cnt_title")) {
			JsonObject cnt = ad.getAsJsonObject("cnt_title").deepCopy();
			if (ad.has("prize")) {
				Set<String> who = players.get(id);
				cnt.addProperty("c3", String.valueOf(who == null ? 0 : who.size()));
			}
			o.add("cnt_title", cnt);
		}
		return o;
	}

	JsonObject version() {
		JsonObject v = catalog.getAsJsonObject("version");
		JsonObject r = ok();
		JsonObject system = new JsonObject();
		system.addProperty("min", str(v, "min"));
		system.addProperty("max", str(v, "max"));
		system.addProperty("update_content", str(v, "update_content"));
		r.add("system", system);
		r.addProperty("city", str(v, "city"));
		r.addProperty("ad_category", str(v, "ad_category"));
		r.addProperty("update_package", base + "apk/" + str(v, "package"));
		return r;
	}

	JsonObject categories() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : catalog.getAsJsonArray("categories")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			c.addProperty("state", true);
			all.add(c);
		}
		return page(all, Collections.<String, String> emptyMap());
	}

	JsonObject cities() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement pe : catalog.getAsJsonArray("provinces")) {
			JsonObject p = pe.getAsJsonObject();
			all.add(city(str(p, "id"), str(p, "name"), "0", "1"));
			for (JsonElement ce : p.getAsJsonArray("cities"))
				all.add(city(str(ce.getAsJsonObject(), "id"), str(ce.getAsJsonObject(), "name"), str(p, "id"), "2"));
		}
		return page(all, Collections.<String, String> singletonMap("page_size", "1000"));
	}

	private static JsonObject city(String id, String name, String parent, String level) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("name", name);
		o.addProperty("parentId", parent);
		o.addProperty("level", level);
		return o;
	}

	JsonObject areas() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement pe : catalog.getAsJsonArray("provinces"))
			for (JsonElement ce : pe.getAsJsonObject().getAsJsonArray("cities"))
				for (JsonElement ae : ce.getAsJsonObject().getAsJsonArray("areas")) {
					JsonObject o = new JsonObject();
					o.addProperty("area_id", str(ae.getAsJsonObject(), "id"));
					o.addProperty("area_name", str(ae.getAsJsonObject(), "name"));
					o.addProperty("parent_id", str(ce.getAsJsonObject(), "id"));
					all.add(o);
				}
		return page(all, Collections.<String, String> singletonMap("page_size", "1000"));
	}

	JsonObject adList(Map<String, String> p) {
		String city = p.get("city_id"), cat = p.get("category_id");
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : catalog.getAsJsonArray("ads")) {
			JsonObject ad = e.getAsJsonObject();
			String c = str(ad, "category_id");
			if (!inCity(ad, city)) continue;
			if (empty(cat) ? "T".equals(c) : !cat.equals(c)) continue;
			all.add(adJson(ad));
		}
		return page(all, p);
	}

	JsonObject hotAds(Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : catalog.getAsJsonArray("ads")) {
			JsonObject ad = e.getAsJsonObject();
			if (inCity(ad, p.get("city_id")) && !"T".equals(str(ad, "category_id"))) all.add(adJson(ad));
		}
		Collections.sort(all, (a, b) -> b.get("collect_count").getAsInt() - a.get("collect_count").getAsInt());
		return page(all, Collections.<String, String> singletonMap("page_size", "10"));
	}

	JsonObject recommendList() {
		JsonObject home = catalog.getAsJsonObject("home");
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : home.getAsJsonArray("items"))
			all.add(e.getAsJsonObject());
		JsonObject r = page(all, Collections.<String, String> singletonMap("page_size", "1000"));
		r.addProperty("list_top_count", Math.min(home.get("list_top_count").getAsInt(), all.size()));
		return r;
	}

	JsonObject recommendApps() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : catalog.getAsJsonArray("apps"))
			all.add(e.getAsJsonObject());
		return page(all, Collections.<String, String> emptyMap());
	}

	JsonObject dice() {
		JsonObject d = catalog.getAsJsonObject("dice");
		JsonObject r = ok();
		r.addProperty("cost_point", d.get("cost_point").getAsInt());
		r.addProperty("dice_pic_name", str(d, "dice_pic_name"));
		r.addProperty("detail", str(d, "detail"));
		JsonArray data = new JsonArray();
		for (JsonElement e : d.getAsJsonArray("rules")) {
			JsonObject rule = e.getAsJsonObject(), o = new JsonObject();
			o.addProperty("level", rule.get("level").getAsInt());
			for (String k : new String[] { "rule_name", "item_name", "description", "item_pic_name" })
				o.addProperty(k, str(rule, k));
			o.addProperty("price", rule.get("price").getAsDouble());
			data.add(o);
		}
		r.add("data", data);
		return r;
	}

	// ---------------------------------------------------------------- accounts

	private JsonObject loginAnswer(User u) {
		String tok = token();
		tokens.put(tok, u.uid);
		JsonObject r = ok(), data = new JsonObject();
		data.addProperty("uid", u.uid);
		data.addProperty("name", u.nick);
		data.addProperty("access_token", tok);
		r.add("data", data);
		r.addProperty("alreadysignin", LocalDate.now().equals(u.lastSignIn));
		return r;
	}

	private User newUser(String uid, String password, String name) {
		User u = new User();
		u.uid = uid != null ? uid : String.valueOf(nextUid++);
		u.password = password;
		u.nick = empty(name) ? "用户" + u.uid : name;
		users.put(u.uid, u);
		messages.add(new String[] { String.valueOf(nextId++), u.uid, catalog.get("welcome_message").getAsString(), "0" });
		return u;
	}

	private static String checkPassword(String password) {
		return password == null || password.length() < 6 || password.length() > 16 ? "密码须为6到16位" : null;
	}

	JsonObject getCode(Map<String, String> p) {
		String phone = p.get("phone");
		if (empty(phone) || !phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
		makeCode(phone);
		return ok();
	}

	JsonObject verifyCode(Map<String, String> p) {
		// The code is kept: register_mobile sends the same code again.
		return codeMatches(p.get("phone"), p.get("verificationCode")) ? ok() : fail("验证码错误");
	}

	JsonObject registerMobile(Map<String, String> p) {
		String phone = p.get("phone"), bad = checkPassword(p.get("password"));
		if (empty(phone) || !phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
		if (bad != null) return fail(bad);
		if (byAccount(phone) != null) return fail("该手机号已注册");
		if (!codeMatches(phone, p.get("verificationCode"))) return fail("验证码错误");
		codes.remove(phone);
		User u = newUser(null, p.get("password"), p.get("name"));
		u.mobile = phone;
		return withAward(ok(), award(u, "register", "注册奖励"));
	}

	JsonObject registerEmail(Map<String, String> p) {
		String email = p.get("email"), bad = checkPassword(p.get("password"));
		if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
		if (bad != null) return fail(bad);
		if (byAccount(email) != null) return fail("该邮箱已注册");
		User u = newUser(null, p.get("password"), p.get("name"));
		u.email = email;
		return withAward(ok(), award(u, "register", "注册奖励"));
	}

	JsonObject login(Map<String, String> p) {
		// loginsign is not read: its key is hidden in the client (util/CommUtil) and not decoded here.
		User u = byAccount(p.get("username"));
		if (u == null) return fail("该账号不存在");
		if (u.password == null || !u.password.equals(p.get("password"))) return fail("用户名或密码错误");
		return loginAnswer(u);
	}

	JsonObject sinaLogin(Map<String, String> p) {
		String sinaUid = weibo.userOf(p.get("oauth_token"), p.get("oauth_token_secret"));
		if (sinaUid == null || !sinaUid.equals(p.get("uid"))) return fail("新浪微博授权无效");
		User u = null;
		for (User x : users.values())
			if (sinaUid.equals(x.sinaUid)) u = x;
		boolean first = u == null;
		if (first) {
			// The client takes the Sina uid as the user id after a Weibo login, so the same id is used here.
			u = newUser(users.containsKey(sinaUid) ? null : sinaUid, null, p.get("sina_user_name"));
			u.sinaUid = sinaUid;
		}
		u.sinaName = p.get("sina_user_name");
		u.sinaToken = p.get("oauth_token");
		u.sinaSecret = p.get("oauth_token_secret");
		JsonObject r = loginAnswer(u);
		r.getAsJsonObject("data").addProperty("is_first_login", first);
		return r;
	}

	JsonObject bindWeibo(User u, Map<String, String> p) {
		String sinaUid = weibo.userOf(p.get("oauth_token"), p.get("oauth_token_secret"));
		if (sinaUid == null || !sinaUid.equals(p.get("uid"))) return fail("新浪微博授权无效");
		for (User x : users.values())
			if (x != u && sinaUid.equals(x.sinaUid)) return fail("该微博已绑定其他账号");
		u.sinaUid = sinaUid;
		u.sinaName = p.get("sina_user_name");
		u.sinaToken = p.get("oauth_token");
		u.sinaSecret = p.get("oauth_token_secret");
		return withAward(ok(), award(u, "bind_weibo", "绑定新浪微博奖励"));
	}

	JsonObject share(User u, Map<String, String> p) {
		if (u.sinaUid == null) return fail("请先绑定新浪微博");
		JsonObject ad = empty(p.get("activity_id")) ? null : ad(p.get("activity_id"));
		String text = ad != null ? str(ad, "title") + " " + base + "web/m/" + str(ad, "id") : "我在玩摇骰子夺宝,快来一起玩";
		if (!weibo.post(u.sinaToken, text)) return fail("新浪微博授权已失效");
		return withAward(ok(), award(u, "share", "分享奖励"));
	}

	JsonObject bindMobileStatus(Map<String, String> p) {
		JsonObject r = ok();
		r.addProperty("bindStatus", byAccount(p.get("mobile")) != null ? 1 : 0);
		return r;
	}

	JsonObject forgotPassword(Map<String, String> p) {
		String account = p.get("account");
		User u = byAccount(account);
		JsonObject r = ok();
		if (u == null) {
			r.addProperty("flag", 2);
		} else {
			makeCode(account); // an SMS code for a phone, the reset code of the mailed link for an e-mail
			r.addProperty("flag", 1);
		}
		return r;
	}

	JsonObject resetPassword(Map<String, String> p) {
		String account = p.get("account"), bad = checkPassword(p.get("password"));
		User u = byAccount(account);
		if (u == null) return fail("该账号不存在");
		if (bad != null) return fail(bad);
		if (!codeMatches(account, p.get("code"))) return fail("验证码错误");
		codes.remove(account);
		u.password = p.get("password");
		return ok();
	}

	JsonObject accountInfo(User u) {
		JsonObject r = ok(), data = new JsonObject(), sync = new JsonObject();
		r.addProperty("nick_name", u.nick);
		r.addProperty("email", u.email == null ? "" : u.email);
		r.addProperty("mobile", u.mobile == null ? "" : u.mobile);
		sync.addProperty("sina", u.sinaUid != null);
		data.add("sync", sync);
		r.add("data", data);
		return r;
	}

	JsonObject updateAccount(User u, Map<String, String> p) {
		Map<String, String> f = new HashMap<String, String>();
		try {
			// The client builds the array by concatenation, without escaping: read it leniently.
			for (JsonElement e : JsonParser.parseString(p.get("update_data")).getAsJsonArray())
				f.put(str(e.getAsJsonObject(), "field_name"), str(e.getAsJsonObject(), "val"));
		} catch (RuntimeException e) {
			return fail("提交的数据有误");
		}
		if (f.isEmpty()) return fail("提交的数据有误");
		if (f.containsKey("password") && checkPassword(f.get("password")) != null) return fail(checkPassword(f.get("password")));
		if (f.containsKey("nickname") && empty(f.get("nickname"))) return fail("昵称不能为空");
		if (f.containsKey("email")) {
			String email = f.get("email");
			if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
			User other = byAccount(email);
			if (other != null && other != u) return fail("该邮箱已被使用");
		}
		if (f.containsKey("mobile")) {
			String mobile = f.get("mobile");
			User other = byAccount(mobile);
			if (other != null && other != u) return fail("该手机号已被使用");
			if (!codeMatches(mobile, f.get("code"))) return fail("验证码错误");
			codes.remove(mobile);
		}
		int award = 0;
		if (f.containsKey("nickname")) {
			u.nick = f.get("nickname");
			award += award(u, "nickname", "修改昵称奖励");
		}
		if (f.containsKey("password")) {
			u.password = f.get("password");
			award += award(u, "password", "修改密码奖励");
		}
		if (f.containsKey("email")) {
			u.email = f.get("email");
			award += award(u, "bind_email", "绑定邮箱奖励");
		}
		if (f.containsKey("mobile")) {
			u.mobile = f.get("mobile");
			award += award(u, "bind_mobile", "绑定手机奖励");
		}
		return withAward(ok(), award);
	}

	// ---------------------------------------------------------------- tickets

	JsonObject getTicket(User u) {
		String t = "ST-" + token();
		int seconds = catalog.get("ticket_seconds").getAsInt();
		tickets.put(t, new String[] { u.uid, String.valueOf(System.currentTimeMillis() + seconds * 1000L) });
		JsonObject r = ok();
		r.addProperty("result", t);
		r.addProperty("expire_time", String.valueOf(seconds));
		return r;
	}

	/** The user of a ticket; fresh only if within its lifetime (the web passport asks for that). */
	User ticketUser(String ticket, boolean fresh) {
		String[] t = ticket == null ? null : tickets.get(ticket);
		if (t == null || (fresh && System.currentTimeMillis() > Long.parseLong(t[1]))) return null;
		return users.get(t[0]);
	}

	JsonObject verifyTicket(Map<String, String> p) {
		User u = ticketUser(p.get("serviceticket"), false);
		if (u == null) return fail("登录凭证无效");
		JsonObject r = ok();
		r.addProperty("result", u.uid);
		return r;
	}

	JsonObject loginWithTicket(Map<String, String> p) {
		// Reusable: the client replays the same ticket as its saved password at every start.
		User u = ticketUser(p.get("serviceticket"), false);
		return u == null ? fail("登录凭证无效") : loginAnswer(u);
	}

	// ---------------------------------------------------------------- points

	JsonObject points(User u) {
		JsonObject r = ok();
		r.addProperty("point", u.points);
		return r;
	}

	JsonObject pointList(User u, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = ledger.size() - 1; i >= 0; i--) {
			String[] row = ledger.get(i);
			if (!row[0].equals(u.uid)) continue;
			JsonObject o = new JsonObject();
			o.addProperty("point", Integer.parseInt(row[1]));
			o.addProperty("title", row[2]);
			o.addProperty("gettime", row[3]);
			all.add(o);
		}
		return page(all, p);
	}

	JsonObject signIn(User u) {
		LocalDate today = LocalDate.now();
		if (today.equals(u.lastSignIn)) return fail("今天已经签到过了");
		u.streak = today.minusDays(1).equals(u.lastSignIn) ? u.streak + 1 : 1;
		u.lastSignIn = today;
		JsonObject awards = catalog.getAsJsonObject("awards");
		int everyday = awards.get("sign_everyday").getAsInt(), five = 0;
		addPoints(u, everyday, "每日签到");
		if (u.streak % 5 == 0) {
			five = awards.get("sign_5day").getAsInt();
			addPoints(u, five, "连续签到5天奖励");
		}
		JsonObject r = ok(), data = new JsonObject();
		data.addProperty("error_code", 0);
		data.addProperty("error_message", "");
		data.addProperty("score_everyday", everyday);
		data.addProperty("score_5day", five);
		r.add("data", data);
		return r;
	}

	// ---------------------------------------------------------------- favourites

	JsonObject follow(User u, Map<String, String> p) {
		String id = p.get("ad_id");
		if (ad(id) == null) return fail("该福利不存在");
		if (!u.follows.contains(id)) u.follows.add(id);
		return withAward(ok(), award(u, "follow_ad", "收藏福利奖励"));
	}

	JsonObject unfollow(User u, Map<String, String> p) {
		if (!u.follows.remove(p.get("ad_id"))) return fail("没有收藏该福利");
		return ok();
	}

	JsonObject followStatus(User u, Map<String, String> p) {
		if (ad(p.get("ad_id")) == null) return fail("该福利不存在");
		JsonObject r = ok();
		r.addProperty("is_followed", u.follows.contains(p.get("ad_id")));
		return r;
	}

	JsonObject followList(User u, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = u.follows.size() - 1; i >= 0; i--) {
			JsonObject ad = ad(u.follows.get(i));
			if (inCity(ad, p.get("city_id"))) all.add(adJson(ad));
		}
		return page(all, p);
	}

	// ---------------------------------------------------------------- games

	private int triesLeft(User u, JsonObject ad) {
		Integer used = u.triesUsed.get(str(ad, "id"));
		return ad.getAsJsonObject("prize").get("tries_per_user").getAsInt() - (used == null ? 0 : used);
	}

	private int triesLeftAll(User u) {
		int n = 0;
		for (JsonElement e : catalog.getAsJsonArray("ads"))
			if (e.getAsJsonObject().has("prize")) n += triesLeft(u, e.getAsJsonObject());
		return n;
	}

	/** Why the user cannot draw this treasure now: {reason, link}, or null when he can. */
	private String[] cannotHit(User u, JsonObject ad) {
		JsonObject prize = ad.getAsJsonObject("prize");
		String requires = str(prize, "requires");
		if ("mobile".equals(requires) && empty(u.mobile)) return new String[] { "参加本次夺宝须先绑定手机", "fenzhongpaipai://bindmobile?" };
		if ("email".equals(requires) && empty(u.email)) return new String[] { "参加本次夺宝须先绑定邮箱", "fenzhongpaipai://bindemail?" };
		if (triesLeft(u, ad) <= 0) return new String[] { "您的夺宝次数已用完", "" };
		if (stock.get(str(ad, "id")) <= 0) return new String[] { "奖品已被抽完", "" };
		if (u.points < ad.get("cost_score").getAsInt()) return new String[] { "您的积分不足", "" };
		return null;
	}

	JsonObject adDetail(User u, Map<String, String> p) {
		JsonObject ad = ad(p.get("ad_id"));
		if (ad == null) return fail("该福利不存在");
		JsonObject data = adJson(ad);
		if (u != null && ad.has("prize")) {
			String[] why = cannotHit(u, ad);
			data.addProperty("can_hit", why == null);
			data.addProperty("hit_reason", why == null ? "" : why[0]);
			data.addProperty("hit_result", why == null ? "" : why[1]);
		}
		JsonObject r = ok();
		r.add("data", data);
		return r;
	}

	JsonObject eventDetail(User u, Map<String, String> p) {
		JsonObject ad = ad(p.get("aid"));
		if (ad == null || !ad.has("prize")) return fail("该活动不存在");
		JsonObject prize = ad.getAsJsonObject("prize"), r = ok();
		r.addProperty("description", str(ad, "desc") + ",每人最多参加" + prize.get("tries_per_user").getAsInt() + "次");
		r.addProperty("available_join_cnt", u != null ? triesLeft(u, ad) : prize.get("tries_per_user").getAsInt());
		return r;
	}

	JsonObject treasureCount(User u) {
		JsonObject r = ok();
		r.addProperty("available_join_cnt", triesLeftAll(u));
		return r;
	}

	private ItemOrder newOrder(User u, String adId, String category, String title, String desc, JsonObject prize) {
		ItemOrder o = new ItemOrder();
		o.id = "IO" + (100000 + nextId++);
		o.uid = u.uid;
		o.adId = adId;
		o.categoryId = category;
		o.title = title;
		o.desc = desc;
		o.itemId = str(prize, "item_id");
		o.itemType = str(prize, "item_type");
		o.itemName = str(prize, "item_name");
		o.created = now();
		if ("C".equals(o.itemType)) {
			o.codeNo = digits(10);
			o.codeName = str(prize, "code_name");
			o.validBegin = LocalDate.now().toString();
			o.validEnd = LocalDate.now().plusDays(30).toString();
			o.status = "F";
			o.hasAddress = true; // a code needs no delivery address
		} else {
			o.status = "D";
		}
		orders.add(o);
		winners.add(new String[] { "DICE".equals(adId) ? "D" : "T", String.valueOf(System.currentTimeMillis() / 1000), displayName(u), o.itemName });
		return o;
	}

	private static void putOrder(JsonObject data, ItemOrder o) {
		data.addProperty("item_id", o.itemId);
		data.addProperty("item_type", o.itemType);
		data.addProperty("item_name", o.itemName);
		data.addProperty("item_order_id", o.id);
		data.addProperty("item_order_has_address", String.valueOf(o.hasAddress));
		data.addProperty("code_no", o.codeNo == null ? "" : o.codeNo);
		data.addProperty("code_name", o.codeName == null ? "" : o.codeName);
		data.addProperty("code_d2", String.valueOf(o.codeNo != null));
	}

	JsonObject hitTreasure(User u, Map<String, String> p) {
		JsonObject ad = ad(p.get("ad_id"));
		if (ad == null || !ad.has("prize")) return fail("该夺宝不存在");
		String[] why = cannotHit(u, ad);
		if (why != null) {
			JsonObject r = fail(why[0]), data = new JsonObject();
			data.addProperty("error_code", 1);
			data.addProperty("error_message", why[0]);
			r.add("data", data);
			r.addProperty("available_join_cnt", Math.max(0, triesLeft(u, ad)));
			return r;
		}
		String id = str(ad, "id");
		JsonObject prize = ad.getAsJsonObject("prize");
		addPoints(u, -ad.get("cost_score").getAsInt(), "夺宝:" + str(ad, "title"));
		u.triesUsed.put(id, (u.triesUsed.containsKey(id) ? u.triesUsed.get(id) : 0) + 1);
		if (!players.containsKey(id)) players.put(id, new HashSet<String>());
		players.get(id).add(u.uid);
		JsonObject r = ok(), data = new JsonObject();
		if (random.nextDouble() < prize.get("odds").getAsDouble()) {
			stock.put(id, stock.get(id) - 1);
			ItemOrder o = newOrder(u, id, "T", str(ad, "title"), str(ad, "desc"), prize);
			data.addProperty("error_code", 0);
			putOrder(data, o);
		}
		r.add("data", data);
		r.addProperty("available_join_cnt", triesLeft(u, ad));
		return r;
	}

	/** The dice rule a roll matches, by level order; null when none. */
	private JsonObject diceRule(int[] f) {
		int sum = f[0] + f[1] + f[2];
		int[] s = f.clone();
		java.util.Arrays.sort(s);
		for (JsonElement e : catalog.getAsJsonObject("dice").getAsJsonArray("rules")) {
			JsonObject r = e.getAsJsonObject();
			String m = str(r, "match");
			int v = r.has("value") ? r.get("value").getAsInt() : 0;
			int same = s[0] == s[2] ? 3 : (s[0] == s[1] || s[1] == s[2]) ? 2 : 1;
			int ofV = (f[0] == v ? 1 : 0) + (f[1] == v ? 1 : 0) + (f[2] == v ? 1 : 0);
			boolean hit = "triple_of".equals(m) ? ofV == 3
					: "triple".equals(m) ? same == 3
					: "straight".equals(m) ? s[1] == s[0] + 1 && s[2] == s[1] + 1
					: "pair_of".equals(m) ? ofV == 2
					: "pair".equals(m) ? same == 2
					: "sum_at_least".equals(m) && sum >= v;
			if (hit) return r;
		}
		return null;
	}

	/** A refused roll. result_point is always sent (the client reads it even then): faces that match no rule. */
	JsonObject diceRefusal(String error) {
		int[] f = null;
		for (int i = 111; i <= 666 && f == null; i++) {
			int[] t = { i / 100, i / 10 % 10, i % 10 };
			if (t[1] >= 1 && t[1] <= 6 && t[2] >= 1 && t[2] <= 6 && diceRule(t) == null) f = t;
		}
		JsonObject r = fail(error), data = new JsonObject();
		data.addProperty("error_code", 1);
		data.addProperty("error_message", error);
		data.addProperty("result_point", "" + f[0] + f[1] + f[2]);
		data.addProperty("award_level", 0);
		data.addProperty("point", 0);
		r.add("data", data);
		return r;
	}

	JsonObject playDice(User u) {
		JsonObject dice = catalog.getAsJsonObject("dice");
		int cost = dice.get("cost_point").getAsInt();
		if (u.points < cost) return diceRefusal("您的积分不足");
		addPoints(u, -cost, "摇骰子");
		int[] f = { 1 + random.nextInt(6), 1 + random.nextInt(6), 1 + random.nextInt(6) };
		JsonObject rule = diceRule(f), r = ok(), data = new JsonObject();
		data.addProperty("error_code", 0);
		data.addProperty("result_point", "" + f[0] + f[1] + f[2]);
		data.addProperty("award_level", rule == null ? 0 : rule.get("level").getAsInt());
		int won = 0;
		if (rule != null && empty(str(rule, "item_name"))) {
			won = (int) rule.get("price").getAsDouble();
			addPoints(u, won, "摇骰子奖励:" + str(rule, "rule_name"));
			winners.add(new String[] { "D", String.valueOf(System.currentTimeMillis() / 1000), displayName(u), won + "积分" });
		} else if (rule != null) {
			putOrder(data, newOrder(u, "DICE", "T", "摇骰子:" + str(rule, "rule_name"), str(rule, "description"), rule));
		}
		data.addProperty("point", won);
		r.add("data", data);
		return r;
	}

	JsonObject winnerList(Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = winners.size() - 1; i >= 0; i--) {
			String[] w = winners.get(i);
			JsonObject o = new JsonObject();
			o.addProperty("type", w[0]);
			o.addProperty("occur", Long.parseLong(w[1]));
			o.addProperty("name", w[2]);
			o.addProperty("item_name", w[3]);
			all.add(o);
		}
		return page(all, p);
	}

	// ---------------------------------------------------------------- orders

	private ItemOrder order(User u, String id) {
		for (ItemOrder o : orders)
			if (o.id.equals(id) && o.uid.equals(u.uid)) return o;
		return null;
	}

	private JsonObject orderJson(ItemOrder o) {
		JsonObject ad = ad(o.adId), d = new JsonObject();
		d.addProperty("id", o.adId);
		d.addProperty("category_id", o.categoryId);
		d.addProperty("title", o.title);
		d.addProperty("desc", o.desc);
		d.addProperty("remaining_time", ad != null ? str(ad, "remaining_time") : "0");
		d.addProperty("create_time", o.created);
		d.addProperty("status", o.status);
		d.addProperty("type", o.categoryId);
		d.addProperty("link", base + "web/m/" + o.adId);
		d.addProperty("display_img", base + "img/" + o.adId + ".png");
		d.addProperty("thumbnails_img", base + "img/" + o.adId + "_s.png");
		d.addProperty("share_default_text", o.title);
		d.addProperty("code_valid_begin_date", o.validBegin == null ? "" : o.validBegin);
		d.addProperty("code_valid_end_date", o.validEnd == null ? "" : o.validEnd);
		d.addProperty("code_no_display", String.valueOf(o.codeNo != null));
		putOrder(d, o);
		return d;
	}

	JsonObject joinList(User u, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = orders.size() - 1; i >= 0; i--)
			if (orders.get(i).uid.equals(u.uid)) all.add(orderJson(orders.get(i)));
		return page(all, p);
	}

	JsonObject itemOrderDetail(User u, Map<String, String> p) {
		ItemOrder o = order(u, p.get("item_order_id"));
		if (o == null) return fail("订单不存在");
		JsonObject r = ok(), d = orderJson(o), cnt = new JsonObject();
		JsonObject ad = ad(o.adId);
		JsonObject c = ad != null && ad.has("cnt_title") ? adJson(ad).getAsJsonObject("cnt_title") : new JsonObject();
		cnt.addProperty("text", str(c, "text"));
		for (int i = 1; i <= 3; i++)
			cnt.addProperty("number" + i, c.has("c" + i) ? str(c, "c" + i) : "0");
		d.add("cnt_title", cnt);
		r.add("data", d);
		return r;
	}

	JsonObject codePic(User u, Map<String, String> p) {
		for (ItemOrder o : orders)
			if (o.uid.equals(u.uid) && o.codeNo != null && o.codeNo.equals(p.get("code_no"))
					&& (empty(p.get("item_id")) || o.itemId.equals(p.get("item_id")))) {
				JsonObject r = ok();
				r.addProperty("d2code_pic", java.util.Base64.getEncoder().encodeToString(QCardWeb.codePng(o.codeNo)));
				return r;
			}
		return fail("兑换码不存在");
	}

	JsonObject updateOrderAddress(User u, Map<String, String> p) {
		ItemOrder o = order(u, p.get("order_id"));
		if (o == null) return fail("订单不存在");
		if (!"R".equals(o.itemType)) return fail("该奖品无需收货地址");
		if (o.shipping != null && o.shipping.status > 10) return fail("订单已处理,不能修改地址");
		if (empty(p.get("receive_name")) || empty(p.get("receive_phone")) || empty(p.get("address"))) return fail("收货信息不完整");
		Address a = null;
		for (Address x : addresses)
			if (x.id.equals(p.get("address_id")) && x.uid.equals(u.uid)) a = x;
		if (!empty(p.get("address_id")) && a == null) return fail("地址不存在");
		Shipping s = o.shipping != null ? o.shipping : new Shipping();
		s.id = "S" + o.id;
		s.status = 10;
		s.receiveUser = p.get("receive_name");
		s.receivePhone = p.get("receive_phone");
		s.addressId = p.get("address_id");
		s.receiveAddr = (a != null ? a.provinceName : "") + (empty(p.get("city_name")) ? "" : p.get("city_name"))
				+ (empty(p.get("area_name")) ? "" : p.get("area_name")) + p.get("address");
		s.sendNo = "";
		s.checkinDate = now();
		o.shipping = s;
		o.hasAddress = true;
		return ok();
	}

	JsonObject orderDetail(User u, Map<String, String> p) {
		ItemOrder o = order(u, p.get("order_id"));
		if (o == null) return fail("订单不存在");
		if (o.shipping == null) return fail("该订单还没有收货地址");
		Shipping s = o.shipping;
		JsonObject r = ok(), d = new JsonObject();
		d.addProperty("id", s.id);
		d.addProperty("orderstatus", s.status);
		d.addProperty("username", users.get(o.uid).nick);
		d.addProperty("phone", users.get(o.uid).mobile == null ? "" : users.get(o.uid).mobile);
		d.addProperty("receivephone", s.receivePhone);
		d.addProperty("receiveuser", s.receiveUser);
		d.addProperty("receiveaddr", s.receiveAddr);
		d.addProperty("giftname", o.itemName);
		d.addProperty("sourceid", o.adId);
		d.addProperty("send_no", s.sendNo);
		d.addProperty("userid", o.uid);
		d.addProperty("checkindate", s.checkinDate);
		d.addProperty("orderid", o.id);
		r.add("data", d);
		return r;
	}

	JsonObject orderList(User u, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			ItemOrder o = orders.get(i);
			if (!o.uid.equals(u.uid) || o.shipping == null) continue;
			JsonObject d = new JsonObject();
			d.addProperty("id", o.id);
			d.addProperty("title", o.itemName);
			d.addProperty("state", String.valueOf(o.shipping.status));
			d.addProperty("create_time", o.shipping.checkinDate);
			all.add(d);
		}
		return page(all, p);
	}

	// ---------------------------------------------------------------- addresses

	JsonObject addressList(User u) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (Address a : addresses) {
			if (!a.uid.equals(u.uid)) continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", a.id);
			o.addProperty("uid", a.uid);
			o.addProperty("is_default", a.isDefault);
			o.addProperty("receiver_name", a.receiver);
			o.addProperty("receiver_mobile", a.mobile);
			o.addProperty("province", a.province);
			o.addProperty("province_name", a.provinceName);
			o.addProperty("city", a.city);
			o.addProperty("city_name", a.cityName);
			o.addProperty("area", a.area);
			o.addProperty("area_name", a.areaName);
			o.addProperty("address", a.address);
			o.addProperty("post_code", a.postCode);
			o.addProperty("status", 1);
			all.add(o);
		}
		return page(all, Collections.<String, String> singletonMap("page_size", "1000"));
	}

	JsonObject addAddress(User u, Map<String, String> p) {
		if (empty(p.get("receiver")) || empty(p.get("mobile")) || empty(p.get("address"))) return fail("收货信息不完整");
		Address a = new Address();
		try {
			a.province = Integer.parseInt(p.get("province"));
			a.city = Integer.parseInt(p.get("city"));
			a.area = Integer.parseInt(p.get("area"));
		} catch (RuntimeException e) {
			return fail("请选择省市区");
		}
		a.id = String.valueOf(nextId++);
		a.uid = u.uid;
		a.receiver = p.get("receiver");
		a.mobile = p.get("mobile");
		a.provinceName = p.get("province_name");
		a.cityName = p.get("city_name");
		a.areaName = p.get("area_name");
		a.address = p.get("address");
		a.postCode = p.get("zip_code") == null ? "" : p.get("zip_code");
		boolean first = true;
		for (Address x : addresses)
			if (x.uid.equals(u.uid)) first = false;
		a.isDefault = first;
		addresses.add(a);
		JsonObject r = ok();
		r.addProperty("id", a.id);
		r.addProperty("result_msg", "");
		return r;
	}

	JsonObject setDefaultAddress(User u, Map<String, String> p) {
		Address chosen = null;
		for (Address a : addresses)
			if (a.uid.equals(u.uid) && a.id.equals(p.get("address_id"))) chosen = a;
		if (chosen == null) return fail("地址不存在");
		for (Address a : addresses)
			if (a.uid.equals(u.uid)) a.isDefault = a == chosen;
		return ok();
	}

	// ---------------------------------------------------------------- messages, push

	JsonObject unreadMessages(User u, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (String[] m : messages) {
			if (!m[1].equals(u.uid) || !"0".equals(m[3]) || !"0".equals(p.get("is_read"))) continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", m[0]);
			o.addProperty("content", m[2]);
			o.addProperty("is_read", m[3]);
			o.addProperty("display", 1);
			all.add(o);
			m[3] = "1"; // delivered once: the client never marks messages read
		}
		return page(all, p);
	}

	String[] device(String deviceToken) {
		String[] d = devices.get(deviceToken);
		return d == null ? null : d.clone();
	}

	JsonObject pushRegister(Map<String, String> p) {
		if (empty(p.get("device_token")) || empty(p.get("app_id"))) return fail("缺少设备信息");
		String[] d = devices.get(p.get("device_token"));
		devices.put(p.get("device_token"), new String[] { p.get("app_id"), d == null ? null : d[1] });
		return ok();
	}

	JsonObject pushLogin(User u, Map<String, String> p, boolean in) {
		// The user comes from the token, not from the "uid" parameter (a Weibo user sends his Sina uid).
		if (empty(p.get("device_token")) || empty(p.get("app_id"))) return fail("缺少设备信息");
		devices.put(p.get("device_token"), new String[] { p.get("app_id"), in ? u.uid : null });
		return ok();
	}
}
