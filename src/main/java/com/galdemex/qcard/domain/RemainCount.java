/*
 * Holds a single int count, which is 0 until set.
 */
package com.galdemex.qcard.domain;

/**
 * The number of plays left.
 */
public class RemainCount extends BasicType {
	private static final long serialVersionUID = 1L;
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
