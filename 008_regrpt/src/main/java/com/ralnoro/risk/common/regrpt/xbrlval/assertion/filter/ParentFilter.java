package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents parent filter.
 * 
 *
 */
public class ParentFilter implements Filter {

	/**
	 * Label for the parent filter.
	 */
	private String label;
	/**
	 * Query filter for the parent filter.
	 */
	private String queryFilter;

	/**
	 * Parent Filter Constructor.
	 */
	public ParentFilter() {

	}

	/**
	 * Similar method based on the query Filter.
	 */
	@Override
	public boolean isSimilar(Filter filter) {
		// Similar compares only queryFilter; a null queryFilter on this filter throws
		// NullPointerException.
		if (!(filter instanceof ParentFilter)) {
			return false;
		}

		// Comparing queryFilter of both the filters
		if (!queryFilter.equals(filter.getQueryFilter())) {
			return false;
		}

		return true;
	}

	/**
	 * Exploder for Parent Filter.
	 */
	@Override
	public List<Filter> getExplodedList() {
		// Explodes into one copy carrying only queryFilter and label.
		List<Filter> explodedList = new ArrayList<Filter>();
		ParentFilter filter = new ParentFilter();
		filter.setQueryFilter(queryFilter);
		filter.setLabel(label);
		explodedList.add(filter);

		return explodedList;
	}

	/**
	 * Parent Filter label getter.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Parent Filter label setter.
	 * 
	 * @param label
	 *            Label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Parent Filter query Filter getter.
	 */
	@Override
	public String getQueryFilter() {
		return queryFilter;
	}

	/**
	 * Parent Filter member list getter.
	 */
	@Override
	public List<String> getValues() {
		// Has no values or test; both getters return null, and there is no metric query part.
		return null;
	}

	/**
	 * Parent Filter test string getter.
	 */
	@Override
	public String getTest() {
		return null;
	}

	/**
	 * Parent Filter query filter setter.
	 * 
	 * @param queryFilter
	 *            Query Filter.
	 */
	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	/**
	 * toString method for the Parent Filter.
	 */
	@Override
	public String toString() {
		return "ParentFilter [label=" + label + ", queryFilter=" + queryFilter
				+ "]";
	}

	/**
	 * Method to fetch the query part for the Parent Filter.
	 * 
	 * @throws ValidationException
	 */
	@Override
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException {
		return null;
	}

	/**
	 * Fetches whether the Parent Filter has a default value.
	 */
	@Override
	public boolean isDefaultValue() {
		return false;
	}
}
