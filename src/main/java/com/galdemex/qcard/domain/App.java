/*
 * Bean for a recommended app, holding its id, icon, link, name and description as plain strings
 * with no checks; unset fields read as null.
 */
package com.galdemex.qcard.domain;

/**
 * A recommended app.
 */
public class App extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * icon and url are kept as plain strings; nothing here checks that they are valid addresses.
	 */
	private String icon;
	private String url;
	private String name;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
