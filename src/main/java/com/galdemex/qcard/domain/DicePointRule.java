/*
 * Holds one dice-point entry: a list of DiceRule items, a picture URL, a point cost and a detail
 * text, each read and replaced through plain getters and setters.
 */
package com.galdemex.qcard.domain;

import java.util.ArrayList;
import java.util.List;

public class DicePointRule extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list, but setDiceRuleList can replace it with null.
	 */
	private List<DiceRule> diceRuleList = new ArrayList<DiceRule>();
	private String dicPicUrl;
	private int costPoint;
	private String detail;

	public List<DiceRule> getDiceRuleList() {
		return diceRuleList;
	}

	public void setDiceRuleList(List<DiceRule> diceRuleList) {
		this.diceRuleList = diceRuleList;
	}

	public String getDicPicUrl() {
		return dicPicUrl;
	}

	public void setDicPicUrl(String dicPicUrl) {
		this.dicPicUrl = dicPicUrl;
	}

	public int getCostPoint() {
		return costPoint;
	}

	public void setCostPoint(int costPoint) {
		this.costPoint = costPoint;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
