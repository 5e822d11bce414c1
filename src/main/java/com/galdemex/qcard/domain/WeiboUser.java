/*
 * Holds two text fields, name and nickName, both null until set.
 */
package com.galdemex.qcard.domain;

/**
 * A Sina Weibo user's name and screen name.
 */
public class WeiboUser extends BasicType {
	private static final long serialVersionUID = 1L;
	private String name;
	private String nickName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

}
