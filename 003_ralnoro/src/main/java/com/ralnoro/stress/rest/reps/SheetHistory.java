/*
 * A serializable JSON view of one sheet's history within a project iteration: the project,
 * iteration and sheet it belongs to, the filters applied, and the history items. Jackson writes
 * the properties in the order given by @JsonPropertyOrder and leaves out iterationKey, whose
 * getter is @JsonIgnore. Filters are copied into a new list by both the constructor and
 * setFilters, while history items are kept as the list the caller passed in.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Map items in a sheet history and include the iteration number and sheet filters.
 */
@JsonPropertyOrder({ "projectKey", "projectName", "iterationNum", "sheetKey", "sheetName", "filters", "historyItems" })
public class SheetHistory implements Serializable {
	// Media type name for this representation, exposed as a public constant for use with the REST
	// layer.
	public final static String SHEET_HISTORY_MEDIA_TYPE="application/vnd.sas.stress.rest.sheet.history";
	private static final long serialVersionUID = -2564916803736430463L;
	
	private String projectName;
	private Integer projectKey;
	private String sheetName;
	private Integer sheetKey;
	private Integer iterationNum;
	private Integer iterationKey;
	private List<SheetFilter> filters;
	// Starts as an empty list so that a default-constructed instance returns an empty list rather
	// than null from getHistoryItems.
	private List<SheetHistoryItem> historyItems=new ArrayList<SheetHistoryItem>();
	
	/**
	 * Default constructor for JSON processing
	 */
	public SheetHistory() { }
	
	// The parameter order differs from the JSON property order: iterationNum and iterationKey come
	// before sheetKey and sheetName.
	public SheetHistory(Integer projectKey,String projectName,Integer iterationNum,Integer iterationKey,Integer sheetKey,String sheetName,List<SheetFilter> filters,List<SheetHistoryItem> items) {
		this.projectKey = projectKey;
		this.projectName = projectName;
		this.iterationNum = iterationNum;
		this.iterationKey = iterationKey;
		this.sheetKey = sheetKey;
		this.sheetName = sheetName;
		// The filters list is copied, so later changes to the caller's list are not seen here; a
		// null list throws NullPointerException from the ArrayList constructor.
		this.filters=new ArrayList<SheetFilter>(filters);
		// The items list is stored by reference, so the caller and this object share the same
		// list.
		this.historyItems=items;
	}
	
	@JsonProperty("projectKey")
	public Integer getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(Integer projectKey) {
		this.projectKey = projectKey;
	}

	@JsonProperty("projectName")
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@JsonProperty("iterationNum")
	public Integer getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(Integer iterationNum) {
		this.iterationNum = iterationNum;
	}

	// iterationKey stays available to Java callers but is not written to JSON.
	@JsonIgnore
	public Integer getIterationKey() {
		return iterationKey;
	}

	public void setIterationKey(Integer iterationKey) {
		this.iterationKey = iterationKey;
	}

	@JsonProperty("sheetKey")
	public Integer getSheetKey() {
		return sheetKey;
	}
	
	public void setSheetKey(Integer sheetKey) {
		this.sheetKey = sheetKey;
	}
	
	@JsonProperty("sheetName")
	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	@JsonProperty("filters")
	public List<SheetFilter> getFilters() {
		return filters;
	}
	
	public void setFilters(List<SheetFilter> filters) {
		// Copies the list in the same way as the constructor, so null is not accepted here either.
		this.filters=new ArrayList<SheetFilter>(filters);
	}
	
	@JsonProperty("historyItems")
	public List<SheetHistoryItem> getHistoryItems() {
		return historyItems;
	}
	
	public void setHistoryItems(List<SheetHistoryItem> items) {
		historyItems=items;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
