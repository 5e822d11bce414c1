/*
 * Bean for one area of the address picker. Each Area refers to another area's id through parentId;
 * the bean itself does no lookup.
 */
package com.galdemex.qcard.domain;

/**
 * A province, city or district of the address picker.
 */
public class Area extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	/**
	 * Null until set, and no check is made that it names an existing area.
	 */
	private String parentId;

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

}
