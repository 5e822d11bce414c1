/*
 * Pairs a description text with an int count of remaining plays. The count is 0 until it is set.
 */
package com.galdemex.qcard.domain;

/**
 * An event's description and the number of plays left.
 */
public class Event extends BasicType {
	private static final long serialVersionUID = 1L;
	private String desc;
	private int remainCount;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

}
