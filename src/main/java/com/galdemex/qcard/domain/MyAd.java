package com.galdemex.qcard.domain;

/**
 * An ad the user has won or ordered, with its order and code data.
 */
public class MyAd extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String categoryId;
	private String title;
	private String desc;
	private int remainTime;
	private String link;
	private String img;
	private String thumbImg;
	private String shareDefaultText;
	private String itemId;
	private String itemType;
	private String status;
	private String createTime;
	private String codeValidBeginDate;
	private String codeValidEndDate;
	private boolean displayCodeNo;
	private String countLabel;
	private int count1;
	private int count2;
	private int count3;
	private String orderId;
	private String codeNo;
	private String codeName;
	private boolean qrcode;
	private String entityName;
	private boolean entityAddress;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getRemainTime() {
		return remainTime;
	}

	public void setRemainTime(int remainTime) {
		this.remainTime = remainTime;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getThumbImg() {
		return thumbImg;
	}

	public void setThumbImg(String thumbImg) {
		this.thumbImg = thumbImg;
	}

	public String getShareDefaultText() {
		return shareDefaultText;
	}

	public void setShareDefaultText(String shareDefaultText) {
		this.shareDefaultText = shareDefaultText;
	}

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

	public String getCountLabel() {
		return countLabel;
	}

	public void setCountLabel(String countLabel) {
		this.countLabel = countLabel;
	}

	public int getCount1() {
		return count1;
	}

	public void setCount1(int count1) {
		this.count1 = count1;
	}

	public int getCount2() {
		return count2;
	}

	public void setCount2(int count2) {
		this.count2 = count2;
	}

	public int getCount3() {
		return count3;
	}

	public void setCount3(int count3) {
		this.count3 = count3;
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
