package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A boolean filter set as read from a validation linkbase, with the arcs to the filters it
 * combines; the arcs are resolved into a {@link BooleanFilterTree} once all filters are known.
 */
public class FilterSetWithArcs {

	private int filterType;
	private String id;
	private String label;
	private List<FilterArc> filterArcs = new ArrayList<FilterArc>();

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

	public List<FilterArc> getFilterArcs() {
		return filterArcs;
	}

	public void setFilterArcs(List<FilterArc> filterArcs) {
		// Keeps the caller's list itself, so later changes to it show here; null makes
		// getFilterArcs return null.
		this.filterArcs = filterArcs;
	}
}
