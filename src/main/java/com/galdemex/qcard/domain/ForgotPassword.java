/*
 * Holds one int status, which is 0 until the reply's value is set.
 */
package com.galdemex.qcard.domain;

/**
 * Reply of the password reset steps; status is the server's "flag".
 */
public class ForgotPassword extends BasicType {
	private static final long serialVersionUID = 1L;
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
