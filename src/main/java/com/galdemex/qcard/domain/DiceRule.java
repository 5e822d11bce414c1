/*
 * A bean for one prize level: the level number, the rule and item names, a description, a price, a
 * picture URL and a point cost. Unlike most beans here, it implements Serializable directly
 * instead of extending BasicType, so it keeps its own serialVersionUID.
 */
package com.galdemex.qcard.domain;

import java.io.Serializable;

/**
 * One prize level of the dice game.
 */
public class DiceRule implements Serializable {
	private static final long serialVersionUID = 1L;
	private int level;
	private String ruleName;
	private String itemName;
	private String desc;
	/**
	 * This is a float, so a price such as 0.1 is not stored exactly. Format it before showing it.
	 */
	private float price;
	private String itemPicUrl;
	/**
	 * An int, so it is 0 when never set.
	 */
	private int costPoint;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getItemPicUrl() {
		return itemPicUrl;
	}

	public void setItemPicUrl(String itemPicUrl) {
		this.itemPicUrl = itemPicUrl;
	}

	public int getCostPoint() {
		return costPoint;
	}

	public void setCostPoint(int costPoint) {
		this.costPoint = costPoint;
	}

}
