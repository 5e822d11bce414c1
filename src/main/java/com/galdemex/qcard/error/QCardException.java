/*
 * A checked exception that carries a message and an optional int code.
 */
package com.galdemex.qcard.error;

/**
 * A failed request: an HTTP status code or an app code (1000: the reply said it failed), with a
 * message.
 */
public class QCardException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	/**
	 * Leaves code at 0, so a code of 0 means none was given.
	 */
	public QCardException(String message) {
		super(message);
	}

	public QCardException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
