/*
 * A bean for one home screen entry, with an id, title, description, link URL and image URL, all
 * kept as text exactly as given.
 */
package com.galdemex.qcard.domain;

/**
 * An entry of the home screen (banner or list row).
 */
public class HomeItem extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String desc;
	/**
	 * The link the entry points to, stored as given and not checked here.
	 */
	private String url;
	/**
	 * A separate image address, distinct from url above.
	 */
	private String displayImg;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDisplayImg() {
		return displayImg;
	}

	public void setDisplayImg(String displayImg) {
		this.displayImg = displayImg;
	}

}
