/*
 * Runs the three-step OAuth 1.0a exchange against a Weibo server, then reads the user's profile
 * with the token it got. The calls must run in order. getAuthorizUrl stores the request token and
 * its secret, and the caller then sets the verifier from the callback. getAccessToken signs with
 * the request secret and remembers user_id, and getUserInfo signs with the access token secret the
 * caller passes in. All of this state lives in one shared instance until clear() resets it. Every
 * request URL is built by sign, which adds the protocol parameters, computes the HMAC-SHA1
 * signature and appends it.
 */
package com.galdemex.qcard.app;

import com.galdemex.qcard.http.QCardHttpApi;
import com.galdemex.qcard.util.Base64Util;
import com.galdemex.qcard.util.ManifestUtil;
import com.galdemex.qcard.util.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sina Weibo OAuth 1.0a client (HMAC-SHA1, parameters in the query string): request token,
 * authorize page, access token and user info. The base URL comes from the manifest meta-data
 * WEIBO_OAUTH_URL; the paths below it follow Sina's (oauth/request_token, oauth/authorize,
 * oauth/access_token, users/show.json).
 */
public class OAuth {
	private static final String TAG = "OAuth";
	private static final String BASE_URL_KEY = "WEIBO_OAUTH_URL";
	// The app's Weibo key pair; the replacement server holds the same (stubs/server/catalog.json).
	private static final String CONSUMER_KEY = "qcard-local-key";
	private static final String CONSUMER_SECRET = "qcard-local-secret";

	/**
	 * One instance for the whole process, so tokens from one login flow stay visible to the next
	 * until clear() runs.
	 */
	private static OAuth instance;

	/** The authorize page redirects here with oauth_verifier; WeiboOAuthActivity watches for it. */
	public String callBackUrl = "qcard://weibo_oauth_callback";

	/**
	 * Set by getAuthorizUrl and needed by getAccessToken; the secret becomes the second half of
	 * the signing key.
	 */
	private String requestToken;
	private String requestTokenSecret;
	private String oauthVerifier;
	/**
	 * Taken from the access token answer; null when that answer lacks it. When set, getUserInfo
	 * sends it.
	 */
	private String userId;
	/**
	 * Supplies the oauth_nonce values, which must differ between requests.
	 */
	private Random random = new Random();

	private OAuth() {
	}

	/**
	 * Synchronized so that two threads calling it at once cannot create two instances.
	 */
	public static synchronized OAuth getInstance() {
		if (instance == null) {
			instance = new OAuth();
		}
		return instance;
	}

	/**
	 * Resets every token and the verifier, so a new login does not send values left over from an
	 * earlier one.
	 */
	public void clear() {
		requestToken = null;
		requestTokenSecret = null;
		oauthVerifier = null;
		userId = null;
	}

	public void setOauthVerifier(String oauthVerifier) {
		this.oauthVerifier = oauthVerifier;
	}

	/**
	 * Fetches a request token and returns the authorize page URL, or null when the request fails.
	 */
	public String getAuthorizUrl() {
		try {
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] { "oauth_callback", callBackUrl });
			// No token secret exists yet, so the signing key is the encoded consumer secret
			// followed by "&" and nothing.
			String url = sign(getBaseUrl() + "oauth/request_token", params, null);
			String result = QCardHttpApi.getInstance().getWeiboOauthToken(url);
			requestToken = getValue(result, "oauth_token");
			requestTokenSecret = getValue(result, "oauth_token_secret");
			// A null or malformed answer yields no oauth_token here, and the caller gets null
			// instead of an authorize URL.
			if (requestToken == null) {
				return null;
			}
			return getBaseUrl() + "oauth/authorize?oauth_token=" + encode(requestToken);
		} catch (Exception e) {
			QLog.e(TAG, "request token: " + e);
			return null;
		}
	}

	/**
	 * Exchanges the request token and verifier. Returns the raw
	 * "oauth_token=X&oauth_token_secret=Y&user_id=Z" answer, or null when the request fails.
	 */
	public String getAccessToken() {
		try {
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] { "oauth_token", requestToken });
			params.add(new String[] { "oauth_verifier", oauthVerifier });
			// This step is signed with the request token secret kept by getAuthorizUrl.
			String url = sign(getBaseUrl() + "oauth/access_token", params, requestTokenSecret);
			String result = QCardHttpApi.getInstance().getWeiboAccessToken(url);
			userId = getValue(result, "user_id");
			return result;
		} catch (Exception e) {
			QLog.e(TAG, "access token: " + e);
			return null;
		}
	}

	/**
	 * Returns the user's name (or screen name) from users/show, or null when it cannot be read.
	 */
	public String getUserInfo(String token, String tokenSecret) {
		try {
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] { "oauth_token", token });
			// user_id is only added once getAccessToken has read it.
			if (userId != null) {
				params.add(new String[] { "user_id", userId });
			}
			String url = sign(getBaseUrl() + "users/show.json", params, tokenSecret);
			return QCardHttpApi.getInstance().getWeiboUserInfo(url);
		} catch (Exception e) {
			QLog.e(TAG, "user info: " + e);
			return null;
		}
	}

	private String getBaseUrl() {
		return (String) ManifestUtil.getMetaDataValue(BASE_URL_KEY);
	}

	/**
	 * Adds the oauth_* protocol parameters and the HMAC-SHA1 signature, and returns the GET URL.
	 */
	private String sign(String url, List<String[]> params, String tokenSecret) throws Exception {
		// These parameters are added to the caller's own list; every public method builds a fresh
		// list, so nothing is added twice.
		params.add(new String[] { "oauth_consumer_key", CONSUMER_KEY });
		params.add(new String[] { "oauth_nonce", Long.toHexString(random.nextLong()) });
		params.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
		// OAuth timestamps count seconds, not milliseconds, since the epoch.
		params.add(new String[] { "oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000) });
		params.add(new String[] { "oauth_version", "1.0" });

		List<String[]> pairs = new ArrayList<String[]>();
		for (String[] p : params) {
			// Pairs with a null value are left out of both the signature and the URL, so an unset
			// verifier or token is simply not sent.
			if (p[1] != null) {
				pairs.add(new String[] { encode(p[0]), encode(p[1]) });
			}
		}
		// The spec sorts the encoded parameters by name, then by value.
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		// The same sorted, encoded query goes into the base string and the final URL, so a server
		// that rebuilds the base string from the URL gets the same text.
		StringBuilder query = new StringBuilder();
		for (String[] pair : pairs) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(pair[0]).append('=').append(pair[1]);
		}

		// The query is encoded a second time as one value: "a=b&c=d" becomes "a%3Db%26c%3Dd" in
		// the base string.
		String baseString = "GET&" + encode(url) + "&" + encode(query.toString());
		// The signing key is the consumer secret and the token secret, each encoded and joined by
		// "&"; a missing token secret leaves the part after "&" empty.
		String key = encode(CONSUMER_SECRET) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// The 20-byte digest is Base64 text, which can hold "+", "/" and "=", so it is
		// percent-encoded before it goes into the URL.
		String signature = Base64Util.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));

		return url + "?" + query + "&oauth_signature=" + encode(signature);
	}

	/** RFC 3986 percent-encoding, as OAuth requires. */
	private static String encode(String s) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, which differs from RFC 3986 in three ways put right here:
		// a space becomes "%20", "*" becomes "%2A" and "~" stays literal. For example, "a b*~"
		// gives "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** Reads one value from a form-encoded answer such as "oauth_token=a&oauth_token_secret=b". */
	private static String getValue(String form, String name) throws UnsupportedEncodingException {
		if (form == null) {
			return null;
		}
		// trim drops a trailing newline from the answer. The first pair whose name matches exactly
		// wins, and i > 0 skips pairs that have no "=" or an empty name.
		for (String pair : form.trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0 && pair.substring(0, i).equals(name)) {
				return URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			}
		}
		return null;
	}
}
