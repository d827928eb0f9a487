/*
 * Serializable filter that picks a line item within a hierarchy and dimension, optionally limited
 * to a set of sheet keys. getDataLiKey chooses the data key: periodId for the TIME dimension,
 * otherwise liKey, upper-cased. Jackson's JsonIgnore keeps the aggregation type, the CPS member
 * code getter, periodId and the derived data key out of JSON. The copy constructor copies every
 * field except aggregationType and sheetKeys, so a copy starts with an empty sheetKeys list.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SheetFilter implements Serializable
{
	private static final long serialVersionUID = -7423281713063592374L;  //increment this if you change stored fields in this class
	private int hierarchyKey;
	private Dimension.DimensionType dimensionType;
	private int dimensionKey;
	/**
	 * Excluded from JSON, so it must be set again after deserialization.
	 */
	@JsonIgnore
	private HierarchyLineItem.AggregationType aggregationType;
	private String liKey;
	private String cpsMemberCode;
	
	/**
	 * May become null through setSheetKeys; getSheetKeys and addSheetKeys both handle that case.
	 */
	private List<Integer> sheetKeys = new ArrayList<Integer>();

	// Time dimension specific; used by getDataLiKey for the TIME dimension instead of liKey
	private String periodId;
	
	public SheetFilter() {}

	public SheetFilter(final int hierarchyKey, final String liKey)
	{
		this.hierarchyKey = hierarchyKey;
		this.liKey = liKey;
	}
	
	public SheetFilter(final Dimension.DimensionType hierarchyCategoryCode, final int hierarchyKey, final String liKey)
	{
		this.dimensionType = hierarchyCategoryCode;
		this.hierarchyKey = hierarchyKey;
		this.liKey = liKey;
	}

	public SheetFilter(final SheetFilter filter)
	{
		this.dimensionType= filter.dimensionType;
		this.dimensionKey = filter.dimensionKey;
		
		this.hierarchyKey = filter.hierarchyKey;
		this.liKey = filter.liKey;
		this.periodId = filter.periodId;
		this.cpsMemberCode = filter.cpsMemberCode;
	}

	public void setHierarchyKey(final int hierarchyKey)
	{
		this.hierarchyKey = hierarchyKey;
	}

	public int getHierarchyKey()
	{
		return hierarchyKey;
	}

	public void setLiKey(final String liKey)
	{
		this.liKey = liKey;
	}

	public String getLiKey() 
	{
		return liKey;
	}
	
	public void setCPSMemberCode(final String cpsMemberCode) {
		this.cpsMemberCode = cpsMemberCode;
	}

	@JsonIgnore
	public String getCPSMemberCode()
	{
		return cpsMemberCode;
	}
	
	@JsonIgnore
	public String getDataLiKey()
	{
		// The field it picks must not be null, or toUpperCase throws a NullPointerException. For
		// example, dimension TIME with periodId "q1" gives "Q1", and any other dimension with
		// liKey "ab" gives "AB".
		return dimensionType == Dimension.DimensionType.TIME ? periodId.toUpperCase() : liKey.toUpperCase();
	}

	public Dimension.DimensionType getDimensionType()
	{
		return dimensionType;
	}

	public void setDimensionType(final Dimension.DimensionType code)
	{
		this.dimensionType = code;
	}

	public int getDimensionKey()
	{
		return dimensionKey;
	}

	public void setDimensionKey(final int dimensionKey)
	{
		this.dimensionKey = dimensionKey;
	}

	@JsonIgnore
	public void setAggregationType(final HierarchyLineItem.AggregationType aggregationType)
	{
		this.aggregationType = aggregationType;
	}

	@JsonIgnore
	public HierarchyLineItem.AggregationType getAggregationType()
	{
		return aggregationType;
	}

	/**
	 * Stores the list as given, including null.
	 */
	public void setSheetKeys(final List<Integer> sheetKeys)
	{
		this.sheetKeys = sheetKeys;
	}
	
	@JsonIgnore
	public void addSheetKeys(final List<Integer> sheetKeys)
	{
		// Builds a new list when the field is null. The argument itself must not be null, and
		// duplicate keys are appended again rather than skipped.
		if (this.sheetKeys == null)
		{
			this.sheetKeys = new ArrayList<Integer>();
		}
		for (final Integer key : sheetKeys)
		{
			this.sheetKeys.add(key);
		}
	}

	public List<Integer> getSheetKeys()
	{
		// When the field is null, returns a new empty list that this object does not keep, so
		// items added to it are lost.
		return sheetKeys != null ? sheetKeys : new ArrayList<Integer>();
	}
	
	/**
	 * periodId is excluded from JSON, although getDataLiKey depends on it for the TIME dimension.
	 */
	@JsonIgnore
	public String getPeriodId() {
		return periodId;
	}

	@JsonIgnore
	public void setPeriodId(final String tsiId) {
		this.periodId= tsiId;
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}

}
