/*
 * A bean for one history line: a name, an int point amount and a time kept as text.
 */
package com.galdemex.qcard.domain;

/**
 * One line of the points history.
 */
public class MyPoint extends BasicType {
	private static final long serialVersionUID = 1L;
	private String name;
	private int point;
	/**
	 * Plain text, never parsed here.
	 */
	private String time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
