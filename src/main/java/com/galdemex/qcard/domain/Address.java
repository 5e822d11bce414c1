/*
 * Bean for a delivery address, with plain getters and setters and no checks. Each region level is
 * stored as an int code beside its name, and AddressAdapter shows only the names, province first.
 * Unset fields read as 0, null or false, so def is false until it is set.
 */
package com.galdemex.qcard.domain;

/**
 * A delivery address; def marks the default one.
 */
public class Address extends BasicType {
	/**
	 * Fixed so that serialized addresses stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;
	private boolean def;
	private String uid;
	private String address;
	private String receiverName;
	private String receiverMobile;
	/**
	 * The province, city and area codes are stored separately from their names; nothing here keeps
	 * a code and its name in step.
	 */
	private int provinceCode;
	private String provinceName;
	private int cityCode;
	private String cityName;
	private int areaCode;
	private String areaName;
	/**
	 * Kept as a String, so a post code with leading zeros survives unchanged.
	 */
	private String postCode;
	private String id;
	/**
	 * 0 until set; no meaning for the values is defined here.
	 */
	private int status;

	public boolean isDef() {
		return def;
	}

	public void setDef(boolean def) {
		this.def = def;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getReceiverMobile() {
		return receiverMobile;
	}

	public void setReceiverMobile(String receiverMobile) {
		this.receiverMobile = receiverMobile;
	}

	public int getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(int provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public int getCityCode() {
		return cityCode;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
