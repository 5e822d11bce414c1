/*
 * An integer column whose create clause can end in "autoincrement". setAutoIncrement returns the
 * column itself, so the call chains inside Table.addColumn.
 */
package com.galdemex.qcard.db;

/**
 * An integer column that can be an autoincrement key.
 */
public class IntegerColumn extends Column {
	private boolean autoIncrement = false;

	public IntegerColumn(String name) {
		super(name, Column.Type.INTEGER);
	}

	/**
	 * SQLite accepts autoincrement only on an integer primary key, so the column must also be made
	 * the primary key through Column.
	 */
	public IntegerColumn setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
		return this;
	}

	@Override
	public String getCreateString() {
		// Column puts " primary key" last, so this gives "integer primary key autoincrement".
		return super.getCreateString() + (autoIncrement ? " autoincrement" : "");
	}
}
