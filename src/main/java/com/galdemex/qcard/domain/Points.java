/*
 * Holds a single int balance, which is 0 until set.
 */
package com.galdemex.qcard.domain;

/**
 * The user's points balance.
 */
public class Points extends BasicType {
	private static final long serialVersionUID = 1L;
	private int point;

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

}
