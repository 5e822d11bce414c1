/*
 * The id and icon are set once in the constructor and have no setters. Label and type can change
 * afterwards. Unlike the other beans, this class neither extends BasicType nor implements
 * Serializable.
 */
package com.galdemex.qcard.domain;

/**
 * A row of the settings and "more" menus: an id for the click switch, an icon resource, a label
 * and a row type.
 */
public class Item {
	private int id;
	/**
	 * An int resource id, passed through unchanged.
	 */
	private int icon;
	private String label;
	private int type;

	public Item(int id, int icon, String label, int type) {
		this.id = id;
		this.icon = icon;
		this.label = label;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
