/*
 * Bean holding an ad's fields, with plain getters and setters and no checks; state, error and
 * awardPoint come from BasicType. Until they are set, numbers read as 0, strings as null and
 * canHit as false, so a reply that lacks a field reads as zero, null or false.
 */
package com.galdemex.qcard.domain;

/**
 * An ad (a prize item) as listed and as shown in detail.
 */
public class Ad extends BasicType {
	/**
	 * Fixed so that serialized Ad objects stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String categoryId;
	private String title;
	private String desc;
	/**
	 * Whole number; no unit is applied or converted here.
	 */
	private int remainTime;
	private String link;
	private String img;
	private String thumbImg;
	private String shareDefaultText;
	private int favoriteNum;
	private int costPoint;
	/**
	 * picWidth and picHeight are stored as given; neither is derived from the other or from img.
	 */
	private int picWidth;
	private int picHeight;
	/**
	 * countLabel is held apart from the three counts; nothing here ties the label to any one of
	 * them.
	 */
	private String countLabel;
	private int count1;
	private int count2;
	private int count3;
	/**
	 * canHit, hitReason and hitResult are independent fields; setting one never changes another.
	 */
	private boolean canHit;
	private String hitReason;
	private String hitResult;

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

	public int getFavoriteNum() {
		return favoriteNum;
	}

	public void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}

	public int getCostPoint() {
		return costPoint;
	}

	public void setCostPoint(int costPoint) {
		this.costPoint = costPoint;
	}

	public int getPicWidth() {
		return picWidth;
	}

	public void setPicWidth(int picWidth) {
		this.picWidth = picWidth;
	}

	public int getPicHeight() {
		return picHeight;
	}

	public void setPicHeight(int picHeight) {
		this.picHeight = picHeight;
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

	public boolean isCanHit() {
		return canHit;
	}

	public void setCanHit(boolean canHit) {
		this.canHit = canHit;
	}

	public String getHitReason() {
		return hitReason;
	}

	public void setHitReason(String hitReason) {
		this.hitReason = hitReason;
	}

	public String getHitResult() {
		return hitResult;
	}

	public void setHitResult(String hitResult) {
		this.hitResult = hitResult;
	}

}
