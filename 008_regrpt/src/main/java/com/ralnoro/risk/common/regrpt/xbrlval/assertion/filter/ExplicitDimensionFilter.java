package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents explicit dimension filter.
 * 
 *
 */
public class ExplicitDimensionFilter implements Filter {
	/**
	 * Label for the explicit dimension.
	 */
	private String label;
	/**
	 * Query filter for the explicit dimension.
	 */
	private String queryFilter;
	/**
	 * List of members attached to the explicit dimension.
	 */
	private List<String> memberList;
	/**
	 * Test string.
	 */
	private String test;

	/**
	 * Domain Token.
	 */
	private final String DOMAIN_TOKEN = ":x0";
	/**
	 * Domain default property string.
	 */
	private final String DOMAIN_DEFAULT_PROP = "xbrlvalidation.domain.default.value";

	/**
	 * Explicit Dimension Filter Constructor.
	 */
	public ExplicitDimensionFilter() {
		// The list can be replaced by setMemberList, and getValues hands out this same list, so
		// changes made by callers are seen here.
		memberList = new ArrayList<String>();
	}

	/**
	 * Similarity method based on the query filter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean isSimilar(Filter filter) {
		// Similar requires an equal queryFilter and the same members in any order; a null
		// queryFilter on this filter throws NullPointerException.
		if (!(filter instanceof ExplicitDimensionFilter)) {
			return false;
		}

		// Comparing queryFilter of both the filters
		if (!queryFilter.equals(filter.getQueryFilter())) {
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
	 * Explicit Dimension exploder. Use the member list to explode the Explicit
	 * Dimension
	 */
	@Override
	public List<Filter> getExplodedList() {
		List<Filter> explodedList = new ArrayList<Filter>();
		for (String value : memberList) {
			ExplicitDimensionFilter filter = new ExplicitDimensionFilter();
			// Each exploded filter carries one member and copies the test, label and queryFilter.
			filter.getValues().add(value);
			filter.setTest(test);
			filter.setLabel(label);
			filter.setQueryFilter(queryFilter);
			explodedList.add(filter);
		}

		return explodedList;
	}

	/**
	 * Explicit Dimension filter label getter.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Explicit Dimension filter label setter.
	 * 
	 * @param label
	 *            Label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Explicit Dimension Filter query filter getter.
	 */
	@Override
	public String getQueryFilter() {
		return queryFilter;
	}

	/**
	 * Explicit Dimension Filter query filter setter.
	 */
	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	/**
	 * Explicit Dimension Filter Member list setter.
	 * 
	 * @param memberList
	 *            Member list.
	 */
	public void setMemberList(List<String> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Explicit Dimension Filter Member list adder.
	 * 
	 * @param value
	 *            Member string.
	 */
	public void addMember(String value) {
		memberList.add(value);
	}

	/**
	 * Explicit Dimension Filter Member list getter.
	 */
	@Override
	public List<String> getValues() {
		return memberList;
	}

	/**
	 * Explicit Dimension Filter Member list count getter.
	 */
	public int getMemberCount() {
		return memberList.size();
	}

	/**
	 * Explicit Dimension Filter test string getter.
	 */
	@Override
	public String getTest() {
		return test;
	}

	/**
	 * Explicit Dimension Filter test string setter.
	 * 
	 * @param test
	 *            Test.
	 */
	public void setTest(String test) {
		this.test = test;
	}

	/**
	 * toString method from Object class.
	 */
	@Override
	public String toString() {
		return "ExplicitDimensionFilter [label=" + label + ", queryFilter="
				+ queryFilter + ", memberList=" + memberList + "]";
	}

	/**
	 * Checks if the Explicit Dimension Filter is a default value.
	 */
	@Override
	public boolean isDefaultValue() {
		// Looks only at the first member and throws IndexOutOfBoundsException on an empty list. A
		// null first member counts as not default.
		String domainValue = memberList.get(0);
		if (domainValue == null) {
			return false;
		}

		// The system property is matched by substring, so a member that is a substring of any
		// entry in the property also counts as default.
		String domainString = System.getProperty(DOMAIN_DEFAULT_PROP);
		// Check if default domain is present
		if (domainString != null && domainString.contains(domainValue)) {
			return true;
		}

		// Without a property match, a member ending in ":x0" is treated as the domain default, for
		// example "eba_BA:x0".
		return domainValue.endsWith(DOMAIN_TOKEN);
	}

	/**
	 * Fetches the Query part for the Explicit dimension Filter.
	 */
	@Override
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException {
		String queryPart = null;
		// A default member produces the query with no member argument, and the member itself is
		// not used.
		if (!isDefaultValue()) {

			queryPart = String
					.format(XpathQueryProperties.CONCEPT_XQUERY_EXP_DYNAMIC
							.get(context), queryFilter, memberList.get(0));
		} else {

			queryPart = String
					.format(
							XpathQueryProperties.CONCEPT_XQUERY_EXP_DYNAMIC_DEFAULT
									.get(context), queryFilter);
		}

		return queryPart;
	}
	
}
