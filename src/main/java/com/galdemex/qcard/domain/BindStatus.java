/*
 * Holds a single int flag. A new instance reads 0 until the setter runs, so an unset value looks
 * like "not bound".
 */
package com.galdemex.qcard.domain;

/**
 * Whether a phone number is bound to an account; 0 means not bound.
 */
public class BindStatus extends BasicType {
	private static final long serialVersionUID = 1L;
	private int bindStatus;

	public int getBindStatus() {
		return bindStatus;
	}

	public void setBindStatus(int bindStatus) {
		this.bindStatus = bindStatus;
	}

}
