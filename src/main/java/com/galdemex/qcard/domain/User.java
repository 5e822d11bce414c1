/*
 * Adds to BasicUser the session fields kept after login. The fields are independent plain values,
 * so setting weibo to false leaves any stored OAuth pair in place.
 */
package com.galdemex.qcard.domain;

/**
 * The logged-in user: the access token and, for a Weibo login, the OAuth token pair.
 */
public class User extends BasicUser {
	private static final long serialVersionUID = 1L;
	private String accessToken;
	/**
	 * Both flags start false when never set.
	 */
	private boolean alreadySignIn;
	private boolean firstLogin;
	private boolean weibo;
	private String oauthToken;
	/**
	 * Nothing ties this pair to the weibo flag; it keeps whatever value was last set.
	 */
	private String oauthTokenSecret;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isAlreadySignIn() {
		return alreadySignIn;
	}

	public void setAlreadySignIn(boolean alreadySignIn) {
		this.alreadySignIn = alreadySignIn;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isWeibo() {
		return weibo;
	}

	public void setWeibo(boolean weibo) {
		this.weibo = weibo;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}

}
