/*
 * Holds one node of a tree of and/or filters: filterType gives the one operator joining this
 * node's fact filters and nested nodes. The getters hand out the live lists, so callers can change
 * them as well as append through addFactFilter and addChild.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A boolean (and / or) filter of a validation linkbase: its own fact filters and nested boolean
 * filters, all combined with the same operator.
 */
public class BooleanFilterTree {

	/**
	 * The values filterType takes; the field starts at 0, which is neither of them until
	 * setFilterType is called.
	 */
	public static final int AND = 1;
	public static final int OR = 2;

	private int filterType;
	private String id;
	private String label;
	private List<FactFilter> factFilterList = new ArrayList<FactFilter>();
	private List<BooleanFilterTree> childNodes = new ArrayList<BooleanFilterTree>();

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<FactFilter> getFactFilterList() {
		return factFilterList;
	}

	public void addFactFilter(FactFilter factFilter) {
		factFilterList.add(factFilter);
	}

	public List<BooleanFilterTree> getChildNodes() {
		return childNodes;
	}

	public void addChild(BooleanFilterTree child) {
		childNodes.add(child);
	}

	@Override
	public String toString() {
		// Any filterType other than AND, including the starting 0, prints as OR; the children
		// print through their own toString, recursing down the tree.
		return (filterType == AND ? "AND" : "OR") + "[" + label + ", filters=" + factFilterList + ", children=" + childNodes + "]";
	}
}
