/*
 * Extends Ad with per-user data for a won or ordered ad: item id and type, status, creation time,
 * the code's validity window, the code itself and the entity it belongs to. Every value is stored
 * as delivered, and the class adds nothing beyond getters and setters, so any checks on these
 * values happen outside it.
 */
package com.galdemex.qcard.domain;

/**
 * An ad the user has won or ordered: the ad's own data, with its order and code data.
 */
public class MyAd extends Ad {
	private static final long serialVersionUID = 1L;
	private String itemId;
	private String itemType;
	/**
	 * The status is free text, not an int code like the one Order uses.
	 */
	private String status;
	private String createTime;
	/**
	 * The validity dates are plain strings. Comparing them with today needs parsing first, because
	 * nothing here does it.
	 */
	private String codeValidBeginDate;
	private String codeValidEndDate;
	/**
	 * This flag starts false when never set, as do qrcode and entityAddress below.
	 */
	private boolean displayCodeNo;
	private String orderId;
	private String codeNo;
	private String codeName;
	private boolean qrcode;
	private String entityName;
	/**
	 * A boolean flag, not the address text.
	 */
	private boolean entityAddress;
	/**
	 * type is a field separate from itemType, and neither is derived from the other.
	 */
	private String type;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCodeValidBeginDate() {
		return codeValidBeginDate;
	}

	public void setCodeValidBeginDate(String codeValidBeginDate) {
		this.codeValidBeginDate = codeValidBeginDate;
	}

	public String getCodeValidEndDate() {
		return codeValidEndDate;
	}

	public void setCodeValidEndDate(String codeValidEndDate) {
		this.codeValidEndDate = codeValidEndDate;
	}

	public boolean isDisplayCodeNo() {
		return displayCodeNo;
	}

	public void setDisplayCodeNo(boolean displayCodeNo) {
		this.displayCodeNo = displayCodeNo;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCodeNo() {
		return codeNo;
	}

	public void setCodeNo(String codeNo) {
		this.codeNo = codeNo;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public boolean isQrcode() {
		return qrcode;
	}

	public void setQrcode(boolean qrcode) {
		this.qrcode = qrcode;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isEntityAddress() {
		return entityAddress;
	}

	public void setEntityAddress(boolean entityAddress) {
		this.entityAddress = entityAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
