package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for a sheet history.  A sheet history may have 0, 1 or many filters assigned to it.
 */
public class SheetHistoryFilter  {
	private List<SheetFilter> filters;
	private Integer iterationNum;
	private Integer iterationKey;

	public SheetHistoryFilter() {
		// Starts with an empty list so callers can add filters without a null check.
		filters=new ArrayList<SheetFilter>();
	}
	
	public SheetHistoryFilter(List<SheetFilter> filters,Integer iterationNum) {
		// Keeps the caller's list itself, which may be null; the iteration key is not set by this
		// constructor.
		this.filters=filters;
		setIterationNum(iterationNum);
	}

	/**
	 * @return the List of SheetFilter instances
	 */
	public List<SheetFilter> getFilters() {
		return filters;
	}
	
	/**
	 * Sets the List of SheetFilter instances 
	 * 
	 * @param filters
	 */
	public void setFilters(List<SheetFilter> filters) {
		this.filters = filters;
	}
	

	/**
	 * @return the iterationNum
	 */
	public Integer getIterationNum() {
		return iterationNum;
	}

	/**
	 * @param iterationNum the iterationNum to set
	 */
	public void setIterationNum(Integer iterationNum) {
		this.iterationNum = iterationNum;
	}
	
	/**
	 * @return the iterationKey
	 */
	public Integer getIterationKey() {
		return iterationKey;
	}

	/**
	 * @param iterationKey the iterationKey to set
	 */
	public void setIterationKey(Integer iterationKey) {
		this.iterationKey = iterationKey;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
