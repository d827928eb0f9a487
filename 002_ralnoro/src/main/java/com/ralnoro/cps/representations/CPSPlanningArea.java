/*
 * Carries a planning area as a JSON document through Jackson. The no-argument constructor stamps
 * the current media type version on each instance, and every field then travels through a plain
 * getter and setter pair with no checks, copies or derived values. Unknown incoming properties are
 * skipped rather than rejected, and unset object fields are left out on writing.
 */
package com.ralnoro.cps.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A planning area: the dimensions a project plans over, the partition dimension type, the time
 * hierarchy with its first and last members, and which of its data are locked. Null fields are
 * left out of the serialized JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CPSPlanningArea extends CPSBaseRepresentation
{
	/**
	 * Current media type version.
	 */
	public final static int MEDIA_TYPE_VERSION = 1;

	/**
	 * Each reference field starts null and stays out of the written JSON until a setter gives it a
	 * value.
	 */
	private String id;
	private String name;
	private String description;
	private List<String> dimensions;
	private String partitionDimensionTypeId;
	private String timeHierarchyId;
	/**
	 * Held by reference, so changing the Date after setting it also changes this area.
	 */
	private Date timeHierarchyAsOfDate;
	private String startMember;
	private String endMember;
	/**
	 * The lock flags are primitives, so they can never be null: they are always written to the
	 * JSON, as false when never set, and flags absent from incoming JSON read as false.
	 */
	private boolean locked;
	private boolean baseDataLocked;
	private boolean exchangeRateLocked;
	private boolean globalVariablesLocked;
	private boolean budgetLocked;

	public CPSPlanningArea()
	{
		// Jackson builds instances through this constructor when reading, so each area starts with
		// the current media type version before any properties are applied.
		setVersion(MEDIA_TYPE_VERSION);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<String> getDimensions() {
		return dimensions;
	}
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getDimensions.
	 */
	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}
	public String getPartitionDimensionTypeId() {
		return partitionDimensionTypeId;
	}
	public void setPartitionDimensionTypeId(String partitionDimensionTypeId) {
		this.partitionDimensionTypeId = partitionDimensionTypeId;
	}
	public String getTimeHierarchyId() {
		return timeHierarchyId;
	}
	public void setTimeHierarchyId(String timeHierarchyId) {
		this.timeHierarchyId = timeHierarchyId;
	}
	public Date getTimeHierarchyAsOfDate() {
		return timeHierarchyAsOfDate;
	}
	public void setTimeHierarchyAsOfDate(Date timeHierarchyAsOfDate) {
		this.timeHierarchyAsOfDate = timeHierarchyAsOfDate;
	}
	public String getStartMember() {
		return startMember;
	}
	public void setStartMember(String startMember) {
		this.startMember = startMember;
	}
	public String getEndMember() {
		return endMember;
	}
	public void setEndMember(String endMember) {
		this.endMember = endMember;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isBaseDataLocked() {
		return baseDataLocked;
	}
	public void setBaseDataLocked(boolean baseDataLocked) {
		this.baseDataLocked = baseDataLocked;
	}
	public boolean isExchangeRateLocked() {
		return exchangeRateLocked;
	}
	public void setExchangeRateLocked(boolean exchangeRateLocked) {
		this.exchangeRateLocked = exchangeRateLocked;
	}
	public boolean isGlobalVariablesLocked() {
		return globalVariablesLocked;
	}
	public void setGlobalVariablesLocked(boolean globalVariablesLocked) {
		this.globalVariablesLocked = globalVariablesLocked;
	}
	public boolean isBudgetLocked() {
		return budgetLocked;
	}
	public void setBudgetLocked(boolean budgetLocked) {
		this.budgetLocked = budgetLocked;
	}
}
