package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents typed dimension filter.
 * 
 *
 */
public class TypedDimensionFilter implements Filter {

	/**
	 * Label for the Typed Dimension Filter.
	 */
	private String label;
	/**
	 * Query filter for the Typed Dimension Filter.
	 */
	private String queryFilter;
	/**
	 * List of members for the typed dimension.
	 */
	private List<String> memberList = new ArrayList<String>();
	/**
	 * Test string.
	 */
	private String test;
	/**
	 * Constant for Typed Dimension Token.
	 */
	public static final String TDTOKEN = "__TDVALUE__";

	/**
	 * The member list starts empty, which selects the query without values in getMetricQueryPart.
	 */
	public TypedDimensionFilter() {

	}

	/**
	 * Similarity method based on the query filter.
	 */
	@Override
	public boolean isSimilar(Filter filter) {
		// Similar compares only queryFilter and ignores the members, unlike
		// ExplicitDimensionFilter.
		if (!(filter instanceof TypedDimensionFilter)) {
			return false;
		}

		// Comparing queryFilter of both the filters
		if (!queryFilter.equals(filter.getQueryFilter())) {
			return false;
		}

		return true;
	}

	/**
	 * Explods the Typed Dimension Filter.
	 */
	@Override
	public List<Filter> getExplodedList() {
		List<Filter> explodedList = new ArrayList<Filter>();
		// Members are not copied, so an exploded filter always has an empty member list and
		// queries without values.
		TypedDimensionFilter filter = new TypedDimensionFilter();
		filter.setTest(test);
		filter.setLabel(label);
		filter.setQueryFilter(queryFilter);
		explodedList.add(filter);

		return explodedList;
	}

	/**
	 * Typed Dimension filter label getter.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Typed Dimension filter label setter.
	 * 
	 * @param label
	 *            Label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Typed Dimension Filter query filter getter.
	 */
	@Override
	public String getQueryFilter() {
		return queryFilter;
	}

	/**
	 * Typed Dimension Filter query filter setter.
	 * 
	 * @param queryFilter
	 *            Query filter.
	 */
	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	/**
	 * Typed Dimension Filter member list setter.
	 * 
	 * @param memberList
	 */
	public void setMemberList(List<String> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Typed Dimension Filter add Member for the member List.
	 * 
	 * @param value
	 *            Member String.
	 */
	public void addMember(String value) {
		memberList.add(value);
	}

	/**
	 * Typed Dimension Filter member list getter.
	 */
	@Override
	public List<String> getValues() {
		return memberList;
	}

	/**
	 * Typed Dimension Filter test string getter.
	 */
	@Override
	public String getTest() {
		return test;
	}

	/**
	 * Typed Dimension Filter Test string setter.
	 * 
	 * @param test
	 *            Test.
	 */
	public void setTest(String test) {
		this.test = test;
	}

	/**
	 * Formats the Typed dimension name and Value.
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public static String formatTypedDimValue(String name, String value) {
		// Joins the name and value with TDTOKEN, for example ("d", "7") gives "d__TDVALUE__7".
		return String.format("%s%s%s", name, TDTOKEN, value);
	}

	/**
	 * toString method for Typed Dimension .
	 */
	@Override
	public String toString() {
		return "TypedDimensionFilter [label=" + label + ", queryFilter="
				+ queryFilter + ", memberList=" + memberList + ", test=" + test
				+ "]";
	}

	/**
	 * Fetches the Metric Query part for the Typed dimension.
	 * 
	 * @throws ValidationException
	 */
	@Override
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException {
		String queryPart = null;
		// With no members the query matches the dimension alone; otherwise only the first member's
		// value is used.
		if (memberList.size() == 0) {
			queryPart = String.format(XpathQueryProperties.CONCEPT_XQUERY_TYP_DYNAMIC
					.get(context), queryFilter);
		} else {
			queryPart = String
					.format(XpathQueryProperties.CONCEPT_XQUERY_TYP_WITH_VALUES_DYNAMIC
							.get(context), queryFilter, memberList.get(0));
		}

		return queryPart;
	}
	
	/**
	 * Checks if the Typed Dimension Filter has a default value.
	 */
	@Override
	public boolean isDefaultValue() {
		return false;
	}
}
