/*
 * A bean for one city entry, holding id, name, parent id and level, all as text.
 */
package com.galdemex.qcard.domain;

/**
 * A city of the city list.
 */
public class City extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	/**
	 * Both parentId and level are plain text, and nothing here parses them or checks them against
	 * other cities.
	 */
	private String parentId;
	private String level;

	public City() {
	}

	/**
	 * Sets only id and name. parentId and level stay null, just as they do with the empty
	 * constructor.
	 */
	public City(String id, String name) {
		this.id = id;
		this.name = name;
	}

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

}
