/*
 * A bean for the reply to one play: an error code and message, the won code or entity with its
 * order id, points, level and the count of plays left. Ints default to 0 and booleans to false
 * when the reply leaves them out.
 */
package com.galdemex.qcard.domain;

/**
 * The outcome of one game play: the prize won, its code and the plays left.
 */
public class Treasure extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * Nothing in this class checks errorCode. The prize fields are stored whether or not it
	 * signals an error.
	 */
	private int errorCode;
	private String errorMsg;
	private String codeNo;
	private String codeName;
	/**
	 * A flag marking that the code comes as a QR code, not the image itself.
	 */
	private boolean qrcode;
	private String entityId;
	private String entityName;
	/**
	 * The order id for an entity prize, separate from codeNo for code prizes.
	 */
	private String entityOrderId;
	private boolean entityAddress;
	/**
	 * resultPoint is text while point below is an int. They are separate fields, and neither is
	 * computed from the other.
	 */
	private String resultPoint;
	private int level;
	/**
	 * Free text, like MyAd's itemType.
	 */
	private String itemType;
	private int point;
	/**
	 * The count returned with this result, stored as is.
	 */
	private int remainCount;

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

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityOrderId() {
		return entityOrderId;
	}

	public void setEntityOrderId(String entityOrderId) {
		this.entityOrderId = entityOrderId;
	}

	public boolean isEntityAddress() {
		return entityAddress;
	}

	public void setEntityAddress(boolean entityAddress) {
		this.entityAddress = entityAddress;
	}

	public String getResultPoint() {
		return resultPoint;
	}

	public void setResultPoint(String resultPoint) {
		this.resultPoint = resultPoint;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

}
