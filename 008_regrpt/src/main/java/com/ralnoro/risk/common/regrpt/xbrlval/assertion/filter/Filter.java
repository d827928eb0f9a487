package com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.List;

/**
 * Represents dimension filter.
 * 
 */
public interface Filter {
	/**
	 * Fetch the Query Filter.
	 * 
	 * @return
	 */
	public String getQueryFilter();

	/**
	 * Fetch the values for the Filter.
	 * 
	 * @return
	 */
	public List<String> getValues();

	/**
	 * toString method for the Filter.
	 */
	public String toString();

	/**
	 * Similarity check for the Filter.
	 * 
	 * @param filter
	 * @return
	 */
	public boolean isSimilar(Filter filter);

	/**
	 * Exploded member list for the Filter.
	 * 
	 * @return
	 */
	public List<Filter> getExplodedList();

	/**
	 * Fetch the test String for the Filter.
	 * 
	 * @return
	 */
	public String getTest();

	/**
	 * Fetches the query part for metric generation.
	 * 
	 * @return
	 * @throws ValidationException
	 */
	public String getMetricQueryPart(RegulatoryContext context)
			throws ValidationException;

	/**
	 * Checks if the Filter has a default value.
	 * 
	 * @return
	 */
	public boolean isDefaultValue();
}
