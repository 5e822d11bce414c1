/*
 * Base of the response beans, holding the fields every reply may carry. Until set, state reads
 * false, error null and awardPoint 0, so a reply without these fields reads as false with no
 * points.
 */
package com.galdemex.qcard.domain;

/**
 * Base of the response types: the "state" flag, the server's "error" text and the points
 * awarded by the call ("awardpoint").
 */
public class BasicType implements QType {
	/**
	 * Fixed so that serialized subclasses stay readable after compatible changes to these fields.
	 */
	private static final long serialVersionUID = 1L;
	private boolean state;
	private String error;
	private int awardPoint;

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getAwardPoint() {
		return awardPoint;
	}

	public void setAwardPoint(int awardPoint) {
		this.awardPoint = awardPoint;
	}

}
