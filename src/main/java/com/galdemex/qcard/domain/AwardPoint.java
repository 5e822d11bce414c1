/*
 * Bean for the daily sign-in reply. It carries its own errorCode and errorMsg besides the error
 * inherited from BasicType, plus two point amounts.
 */
package com.galdemex.qcard.domain;

/**
 * Points awarded for the daily sign-in.
 */
public class AwardPoint extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 until set; this field is separate from BasicType's state and error.
	 */
	private int errorCode;
	private String errorMsg;
	/**
	 * scoreEveryDay and score5Day are stored as given; neither is computed from the other.
	 */
	private int scoreEveryDay;
	private int score5Day;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getScoreEveryDay() {
		return scoreEveryDay;
	}

	public void setScoreEveryDay(int scoreEveryDay) {
		this.scoreEveryDay = scoreEveryDay;
	}

	public int getScore5Day() {
		return score5Day;
	}

	public void setScore5Day(int score5Day) {
		this.score5Day = score5Day;
	}

}
