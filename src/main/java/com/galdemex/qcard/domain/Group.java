/*
 * Generic list of QType items that also carries a total and a top count beside the list; add,
 * addGroup and clear all work on the same backing list.
 */
package com.galdemex.qcard.domain;

import java.util.ArrayList;

public class Group<T extends QType> extends BasicType {
	private static final long serialVersionUID = 1L;
	private ArrayList<T> data = new ArrayList<T>();
	private int total;
	private int topCount;

	public ArrayList<T> getData() {
		return data;
	}

	public int size() {
		// Returns 0 instead of failing when setData has stored null.
		return data != null ? data.size() : 0;
	}

	public void setData(ArrayList<T> data) {
		this.data = data;
	}

	public void add(T t) {
		data.add(t);
	}

	public void add(int pos, T t) {
		data.add(pos, t);
	}

	public void addGroup(Group<T> group) {
		// Overwrites total with the other group's total rather than summing, then appends its
		// items; e.g. own total 10 merged with a group of total 25 leaves 25.
		total = group.getTotal();
		data.addAll(group.getData());
	}

	public void clear() {
		// Does nothing when setData has stored null.
		if (data != null)
			data.clear();
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTopCount() {
		return topCount;
	}

	public void setTopCount(int topCount) {
		this.topCount = topCount;
	}
}
