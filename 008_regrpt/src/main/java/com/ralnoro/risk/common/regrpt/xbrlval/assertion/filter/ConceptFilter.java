package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a filters on mandatory concepts.
 *  
 */
public class ConceptFilter implements Filter {
	/**
	 * Label for the Concept Filter.
	 */
	private String label;
	/**
	 * Member list for Concept Filter.
	 */
	private List<String> memberList = new ArrayList<String>();
	/**
	 * Test string for the Concept Filter.
	 */
	private String test;

	/**
	 * Similar means the same members in any order, with duplicates counted; test and label are
	 * ignored. Fails with NullPointerException if filter.getValues() returns null, which cannot
	 * happen for a ConceptFilter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean isSimilar(Filter filter) {
		if (!(filter instanceof ConceptFilter)) {
			return false;
		}

		List<String> list1 = new ArrayList<String>(memberList);
		List<String> list2 = new ArrayList<String>(filter.getValues());
		// Sorting to ensure positional element check
		Collections.sort(list1);
		Collections.sort(list2);

		if (!list1.equals(list2)) {
			return false;
		}

		return true;
	}

	/**
	 * Concept filter test getter.
	 */
	@Override
	public String getTest() {
		return test;
	}

	/**
	 * Concept filter test setter.
	 * 
	 * @param test
	 *            Concept filter test.
	 */
	public void setTest(String test) {
		this.test = test;
	}

	/**
	 * Concept filter label getter.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Concept filter label setter.
	 * 
	 * @param label
	 *            Label string.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Concept filter query filter getter.
	 */
	@Override
	public String getQueryFilter() {
		return null;
	}

	/**
	 * Concept filter memberlist setter.
	 * 
	 * @param memberList
	 *            Member list.
	 */
	public void setMemberList(List<String> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Add the member to the Concept member list.
	 * 
	 * @param value
	 *            Member string.
	 */
	public void addMember(String value) {
		memberList.add(value);
	}

	/**
	 * Stores "prefix:name", for example ("eba_met", "mi1") becomes "eba_met:mi1".
	 */
	public void addMember(String prefix, String name) {
		memberList.add(String.format("%s:%s", prefix, name));
	}

	/**
	 * Concept filter memberlist getter.
	 */
	@Override
	public List<String> getValues() {
		return memberList;
	}

	/**
	 * Exploder method.
	 */
	@Override
	public List<Filter> getExplodedList() {
		List<Filter> explodedList = new ArrayList<Filter>();
		for (String value : memberList) {
			ConceptFilter filter = new ConceptFilter();
			// Each exploded filter holds exactly one member, relying on the new instance's list
			// being mutable.
			filter.getValues().add(value);
			filter.setTest(test);
			filter.setLabel(label);
			explodedList.add(filter);
		}

		return explodedList;
	}

	/**
	 * toString method from Object.
	 */
	@Override
	public String toString() {
		return "ConceptFilter [label=" + label + ", memberList=" + memberList
				+ "]";
	}

	/**
	 * Fetch metric query part for the Concept Filter.
	 */
	@Override
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException {
		// Only the first member is used, so this expects an exploded filter; an empty list throws
		// IndexOutOfBoundsException.
		return String.format(
				XpathQueryProperties.CONCEPT_XQUERY_PREFIX.get(context),
				getValues().get(0));
	}
	
	/**
	 * Checks if the Concept has a default Value.
	 */
	@Override
	public boolean isDefaultValue() {
		return false;
	}
}
