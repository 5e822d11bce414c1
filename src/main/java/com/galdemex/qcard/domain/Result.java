/*
 * Holds a single text result, which is null until set.
 */
package com.galdemex.qcard.domain;

/**
 * A reply carrying one result text.
 */
public class Result extends BasicType {
	private static final long serialVersionUID = 1L;
	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
