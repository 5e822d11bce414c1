/*
 * Builds a "create table" statement from a table name and the columns in the order they were
 * added. addColumn returns the table so definitions can be chained, and each column supplies its
 * own clause.
 */
package com.galdemex.qcard.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A table definition that builds its "create table" statement from its columns.
 */
public class Table {
	private String name;
	private List<Column> columns = new ArrayList<Column>();

	public Table(String name) {
		this.name = name;
	}

	public Table addColumn(Column column) {
		columns.add(column);
		return this;
	}

	public String getCreateString() {
		// The column clauses are joined with ", ": columns giving clauses A and B in table t
		// produce "create table t (A, B)". With no columns the result is "create table t ()".
		StringBuilder sb = new StringBuilder("create table " + name + " (");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(columns.get(i).getCreateString());
		}
		return sb.append(")").toString();
	}
}
