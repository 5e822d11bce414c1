/*
 * Holds OAuth token, secret, user id and nick in one lazily created shared instance.
 */
package com.galdemex.qcard.domain;

public class WeiboParam {
	public String oauthToken;
	public String oauthTokenSecret ;
	public String userId ;
	public String nick ;

	public static WeiboParam instance = null;

	public static WeiboParam getInstance() {
		if (instance == null) {
			instance = new WeiboParam();
		}
		return instance;
	}
}
