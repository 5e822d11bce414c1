/*
 * A bean for one order row and its shipping details, mostly text plus an int status. Every field
 * has a getter and setter except stateText, which has no setter of its own and is filled only
 * through setState. All values stay null, or 0, until set.
 */
package com.galdemex.qcard.domain;

/**
 * An order and its delivery details.
 */
public class Order extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String createTime;
	/**
	 * The text form of the state. The int status below is a separate value, and the two are not
	 * kept in step.
	 */
	private String stateText;
	/**
	 * An int code, 0 when the reply leaves it out.
	 */
	private int status;
	private String username;
	private String phone;
	/**
	 * The receiver fields are stored independently of username and phone above, and nothing copies
	 * one set into the other.
	 */
	private String receivPhone;
	private String receivUser;
	private String receivAddr;
	private String gifName;
	private String sourceId;
	private String sendNo;
	private String userId;
	/**
	 * Both date and createTime are plain text. Nothing here parses or compares them.
	 */
	private String date;
	/**
	 * orderId is separate from id. Both are kept, and neither is derived from the other.
	 */
	private String orderId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getStateText() {
		return stateText;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getReceivPhone() {
		return receivPhone;
	}

	public void setReceivPhone(String receivPhone) {
		this.receivPhone = receivPhone;
	}

	public String getReceivUser() {
		return receivUser;
	}

	public void setReceivUser(String receivUser) {
		this.receivUser = receivUser;
	}

	public String getReceivAddr() {
		return receivAddr;
	}

	public void setReceivAddr(String receivAddr) {
		this.receivAddr = receivAddr;
	}

	public String getGifName() {
		return gifName;
	}

	public void setGifName(String gifName) {
		this.gifName = gifName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSendNo() {
		return sendNo;
	}

	public void setSendNo(String sendNo) {
		this.sendNo = sendNo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/** The list's "state" text; kept apart from the boolean state of the reply. */
	public void setState(String state) {
		this.stateText = state;
	}

}
