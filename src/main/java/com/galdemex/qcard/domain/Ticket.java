/*
 * A bean for a ticket string and its lifetime. The lifetime is text, so it must be parsed before
 * any arithmetic.
 */
package com.galdemex.qcard.domain;

/**
 * A passport ticket and its lifetime in seconds (as text).
 */
public class Ticket extends BasicType {
	private static final long serialVersionUID = 1L;
	private String result;
	/**
	 * Seconds as text. For example, "7200" must be parsed to 7200 before adding it to a clock
	 * time.
	 */
	private String expireTime;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

}
