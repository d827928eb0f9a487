package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.commons.rest.util.Timestamp;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson is forced through the custom pair; dates travel only as timestamp strings, since the
 * Date accessors are ignored.
 */
@JsonDeserialize(using = WorkGroupSummaryAttributesDeserializer.class)
@JsonSerialize(using = WorkGroupSummaryAttributesSerializer.class)
public class WorkGroupSummaryAttributes extends BaseAttributes {
	@ApiModelProperty(value = "ID of the user who created the group.", readOnly = true)
	protected String createdBy;
	@ApiModelProperty(hidden = true)
	protected Date creationDate;
	@ApiModelProperty(value = "ID of the user who modified the group.", readOnly = true)
	protected String modifiedBy;
	@ApiModelProperty(hidden = true)
	protected Date modifiedDate;
	@ApiModelProperty(value = "Indicates if this is the default public work group.", readOnly = true)
	protected boolean defaultPublicGroup;
	@ApiModelProperty(value = "Indicates that this should be the primary group for actions requiring such.", readOnly = true)
	protected boolean recommendedPrimaryGroup;

	/**
	 * Constructor
	 */
	public WorkGroupSummaryAttributes () {}
	public WorkGroupSummaryAttributes (int version) {
		super(version);
	}

	/**
	 * Provides the creation timestamp of this work group.
	 *
	 * @return creation timestamp
	 */
	@ApiModelProperty(value = "Timestamp when the group was created.", readOnly = true)
	public String getCreationTimeStamp() {
		// Null date yields a null timestamp rather than an exception.
		return getCreateDate() != null ? Timestamp.timestamp(getCreateDate()) : null;
	}
	public void setCreationTimeStamp(String ts) {
		// A null string clears the date; a non-null string is parsed and stored as a
		// java.sql.Timestamp, so an unparseable value fails here.
		setCreateDate(ts != null ? new java.sql.Timestamp(Timestamp.parseTimestampAsDateTime(ts).getMillis()) : null);		
	}

	/**
	 * Provides the modification timestamp of this work group.
	 *
	 * @return modification timestamp
	 */
	@ApiModelProperty(value = "Timestamp when the group was modified.", readOnly = true)
	public String getModifiedTimeStamp() {
		// Same null handling as the creation timestamp.
		return getModifiedDate() != null ? Timestamp.timestamp(getModifiedDate()) : null;
	}
	public void setModifiedTimeStamp(String ts) {
		// Mirrors setCreationTimeStamp: null clears, otherwise the value is parsed into a
		// java.sql.Timestamp.
		setModifiedDate(ts != null ? new java.sql.Timestamp(Timestamp.parseTimestampAsDateTime(ts).getMillis()) : null);		
	}

	/**
	 * Returns <code>true</code> if this group is the default public group.
	 */
	public boolean isDefaultPublicGroup() {
		return defaultPublicGroup;
	}
	public void setDefaultPublicGroup( boolean value ) {
		defaultPublicGroup = value;
	}

	/**
	 * Returns <code>true</code> if this group is recommended to be used as
	 * the primary group.
	 */
	public boolean isRecommendedPrimaryGroup() {
		return recommendedPrimaryGroup;
	}
	public void setRecommendedPrimaryGroup( boolean value ) {
		recommendedPrimaryGroup = value;
	}

	/**
	 * Name of user who created this work group.
	 *
	 * @return created by user
	 */
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy( String value ) {
		createdBy = value;
	}

	/**
	 * Returns work group's creation date.
	 *
	 * @return date work group was created
	 */
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getCreateDate() {
		// Hidden from JSON; the string timestamp property is the serialized form.
		return creationDate;
	}
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public void setCreateDate( Date date ) {
		creationDate = date;
	}

	/**
	 * Name of user who last modified this work group.
	 *
	 * @return last modified by user
	 */
	public String getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy( String value ) {
		modifiedBy = value;
	}

	/**
	 * Returns work group's modification date.
	 *
	 * @return date work group was modified
	 */
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Date getModifiedDate() {
		return modifiedDate;
	}
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public void setModifiedDate( Date date ) {
		modifiedDate = date;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality uses the name only; dates, creators and flags are ignored.
		if (this == o)	return true;
		// Any subclass, such as WorkGroupDetailAttributes, can equal a summary with the same name.
		if (!(o instanceof WorkGroupSummaryAttributes)) return false;
		
		// If work groups have the same name (trimmed, ignoring case), then they are "equal."
		String that = ((WorkGroupSummaryAttributes)o).getName();

		// If both work groups have NULL name attributes, then they are "equal."
		if( that == null && name == null ) {
			// Two unnamed groups count as equal.
			return true; 
		} else if( that == null || name == null ) {
			return false;
		}

		// Compare names
		that = that.trim().toLowerCase();
		// Example: " Sales " and "sales" are equal after trimming and lowercasing.
		String _name = name.trim().toLowerCase();
		return that.equals(_name);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Normalized the same way as in equals
		return name != null ? name.trim().toLowerCase().hashCode() : super.hashCode();
	}
	
	
}
