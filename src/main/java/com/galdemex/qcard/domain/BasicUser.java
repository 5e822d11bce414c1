/*
 * Bean for account data, with plain getters and setters. QCardApplication keeps one as the current
 * user and drops it on logout. The fields hold whatever was set and do no checks; bindSina reads
 * false until set.
 */
package com.galdemex.qcard.domain;

/**
 * Account data shared by the login and profile responses.
 */
public class BasicUser extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * name, username and nickName are three separate fields; none of them is derived from another
	 * here.
	 */
	private String id;
	private String name;
	private String username;
	private String password;
	private String nickName;
	private String email;
	private String mobile;
	/**
	 * False until set, so a reply without it reads as not bound.
	 */
	private boolean bindSina;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isBindSina() {
		return bindSina;
	}

	public void setBindSina(boolean bindSina) {
		this.bindSina = bindSina;
	}

}
