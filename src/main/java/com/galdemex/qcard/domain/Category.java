/*
 * A plain bean of five text fields for one category. Every field is null until set, and the class
 * adds no logic of its own on top of BasicType.
 */
package com.galdemex.qcard.domain;

/**
 * An ad category.
 */
public class Category extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * The id is kept as text, so compare ids with equals rather than ==.
	 */
	private String id;
	private String name;
	private String title;
	private String icon;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
