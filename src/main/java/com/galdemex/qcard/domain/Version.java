/*
 * A bean of six text fields. Nothing here compares, parses or checks them, and the update decision
 * is made elsewhere.
 */
package com.galdemex.qcard.domain;

/**
 * Versions announced by the server: the app's range and update, and the city and category data.
 */
public class Version extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * Versions are stored as text, so a plain string comparison puts "10" before "9". They must be
	 * compared as numbers to order them correctly.
	 */
	private String minVersion;
	private String maxVersion;
	private String updateContent;
	/**
	 * Stored as text, like the app versions, with no parsing here.
	 */
	private String city;
	/**
	 * A link kept as given and not checked.
	 */
	private String downloadUrl;
	private String category;

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
