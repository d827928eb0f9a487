package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter defined only by its test string, with no values, query filter or metric query part.
 */
public class GeneralFilter implements Filter {
	/**
	 * Label for the General Filter.
	 */
	private String label;
	/**
	 * test string for the General Filter.
	 */
	private String test;

	@Override
	public boolean isSimilar(Filter filter) {
		// Similar compares only the test string; a null test on this filter throws
		// NullPointerException.
		if (!(filter instanceof GeneralFilter)) {
			return false;
		}

		if (!test.equals(filter.getTest())) {
			return false;
		}

		return true;
	}

	/**
	 * General Filter list exploder.
	 */
	@Override
	public List<Filter> getExplodedList() {
		// Explodes into a single copy with the same test and label.
		List<Filter> explodedList = new ArrayList<Filter>();

		GeneralFilter filter = new GeneralFilter();
		filter.setTest(test);
		filter.setLabel(label);
		explodedList.add(filter);

		return explodedList;
	}

	/**
	 * General Filter label getter.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * General Filter label setter.
	 * 
	 * @param label
	 *            Label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * General Filter query filter getter.
	 */
	@Override
	public String getQueryFilter() {
		return null;
	}

	/**
	 * Fetches the Member List for the General Filters.
	 */
	@Override
	public List<String> getValues() {
		// Callers must handle null here; passing this filter to another filter's isSimilar that
		// reads getValues fails.
		return null;
	}

	/**
	 * Fetches the test string for the General Filter.
	 */
	@Override
	public String getTest() {
		return test;
	}

	/**
	 * General Filter Test setter.
	 * 
	 * @param test
	 *            Test string.
	 */
	public void setTest(String test) {
		this.test = test;
	}

	/**
	 * toString method from Object class.
	 */
	@Override
	public String toString() {
		return "GeneralFilter [label=" + label + ", test=" + test + "]";
	}

	/**
	 * Fetches the Query Metric part for the General Filter.
	 * 
	 * @throws ValidationException
	 */
	@Override
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException {
		// Adds nothing to a metric query.
		return null;
	}
	
	@Override
	public boolean isDefaultValue() {
		return false;
	}
}
