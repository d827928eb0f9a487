/*
 * Carries one hierarchy selection for a scope as a mutable bean: a dimension id, a hierarchy id,
 * an as-of timestamp and a default write member id. Fields that are null are left out of the JSON
 * output.
 */
package com.ralnoro.cps.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.ser.std.DateSerializer;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CPSModelHierarchyDetails extends CPSBaseRepresentation 
{
	/**
	 * Current media type version.
	 */
	public final static int MEDIA_TYPE_VERSION = 1;

	private String dimensionId;
	
	private String hierarchyId;
	
	/**
	 * The Date is stored and returned by reference, so a caller that mutates it changes this
	 * object.
	 */
	private Date asOfDateTimeStamp;
	
	private String defaultWriteMemberId;

	/**
	 * Unlike the no-argument constructor, this one does not call setVersion, so the version keeps
	 * whatever the superclass constructor leaves.
	 */
	public CPSModelHierarchyDetails(String dimId, String hierId, Date asOfDate, String defaultWriteMemberId)
	{
		this.dimensionId = dimId;
		this.hierarchyId = hierId;
		this.asOfDateTimeStamp = asOfDate;
		this.defaultWriteMemberId = defaultWriteMemberId;
	}
	
	public CPSModelHierarchyDetails()
	{
		setVersion(MEDIA_TYPE_VERSION);
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(String dimensionId) {
		this.dimensionId = dimensionId;
	}

	public String getHierarchyId() {
		return hierarchyId;
	}

	public void setHierarchyId(String hierarchyId) {
		this.hierarchyId = hierarchyId;
	}

	/**
	 * The Date is written through Jackson's DateSerializer, whose output form follows the mapper's
	 * date settings.
	 */
	@JsonSerialize(using=DateSerializer.class)
	public Date getAsOfDateTimeStamp() {
		return asOfDateTimeStamp;
	}

	public void setAsOfDateTimeStamp(Date asOfDateTimeStamp) {
		this.asOfDateTimeStamp = asOfDateTimeStamp;
	}

	public String getDefaultWriteMemberId() {
		return defaultWriteMemberId;
	}

	public void setDefaultWriteMemberId(String defaultWriteMemberId) {
		this.defaultWriteMemberId = defaultWriteMemberId;
	}	
}
