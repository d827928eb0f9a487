package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.deser.std.DateDeserializer;
import org.codehaus.jackson.map.ser.std.DateSerializer;

/**
 * Represents a property value associated with a member.
 * 
 * @see CPSMember
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMemberPropertyValue extends CPSBaseRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	/**
	 * The base name of this representation's media type.
	 */
	public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.member.property.value";

	/**
	 * The JSON media type for this representation.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	/** The member ID for the member to which this instance corresponds. */
	private String memberId;

	/** The dimension ID for the member to which this instance corresponds. */
	private String dimensionId;

	/** The property ID for the property to which this instance corresponds. */
	private String propertyId;

	/** The revision number. */
	private int revision;

	/** The locale used to get the property value. */
	private Locale locale;

	/** The property value. */
	private String propertyValue;

	/** The inclusive start of the time period relevant to this value. */
	@JsonSerialize(using = DateSerializer.class)
	@JsonDeserialize(using = DateDeserializer.class)
	private Date inclusiveStartTimeStamp;

	/** The exclusive end of the time period relevant to this value. */
	@JsonSerialize(using = DateSerializer.class)
	@JsonDeserialize(using = DateDeserializer.class)
	private Date exclusiveEndTimeStamp;

	/**
	 * Creates a new member property value.
	 * 
	 * @param memberId
	 *            The member ID.
	 * @param dimensionId
	 *            The dimension ID.
	 * @param propertyId
	 *            The property ID.
	 * @param revision
	 *            The revision number.
	 * @param locale
	 *            The locale.
	 * @param propertyValue
	 *            The property value.
	 * @param inclusiveStartTimeStamp
	 *            The inclusive start time stamp.
	 * @param exclusiveEndTimeStamp
	 *            The exclusive end time stamp.
	 * @param version
	 *            The representation media type version number.
	 */
	@JsonCreator
	public CPSMemberPropertyValue(@JsonProperty(value = "memberId") String memberId,
								  @JsonProperty(value = "dimensionId") String dimensionId,
								  @JsonProperty(value = "propertyId") String propertyId,
								  @JsonProperty(value = "revision") int revision,
								  @JsonProperty(value = "locale") Locale locale,
								  @JsonProperty(value = "propertyValue") String propertyValue,
								  @JsonProperty(value = "inclusiveStartTimeStamp") Date inclusiveStartTimeStamp,
								  @JsonProperty(value = "exclusiveEndTimeStamp") Date exclusiveEndTimeStamp,
								  @JsonProperty(value = "version") int version)
	{
		// A property absent from the JSON arrives as null, or as 0 for revision. Nothing is
		// rejected here.
		this.memberId = memberId;
		this.dimensionId = dimensionId;
		this.propertyId = propertyId;
		this.revision = revision;
		this.locale = locale;
		this.propertyValue = propertyValue;
		// The period runs from the start up to, but not including, the end. A value covering one
		// whole day runs from that day's midnight to the next midnight, and the end instant itself
		// falls outside. Nothing here checks for null or that start precedes end.
		this.inclusiveStartTimeStamp = inclusiveStartTimeStamp;
		this.exclusiveEndTimeStamp = exclusiveEndTimeStamp;
		this.version = version;
	}

	/**
	 * Gets the member ID.
	 * 
	 * @return The member ID.
	 */
	public String getMemberId()
	{
		return memberId;
	}

	/**
	 * Gets the dimension ID.
	 * 
	 * @return The dimension ID.
	 */
	public String getDimensionId()
	{
		return dimensionId;
	}

	/**
	 * Gets the property ID.
	 * 
	 * @return The property ID.
	 */
	public String getPropertyId()
	{
		return propertyId;
	}

	/**
	 * Gets the revision number.
	 * 
	 * @return the revision number
	 */
	public int getRevision()
	{
		return revision;
	}

	/**
	 * Gets the locale.
	 * 
	 * @return The locale.
	 */
	public Locale getLocale()
	{
		return locale;
	}
	
	/**
	 * Gets the property value.
	 * 
	 * @return The property value.
	 */
	public String getPropertyValue()
	{
		return propertyValue;
	}

	/**
	 * Sets the property value.
	 * 
	 * @param value
	 *            The property value.
	 */
	public void setPropertyValue(String value)
	{
		// propertyValue feeds equals and hashCode. Changing it while the instance is in a
		// hash-based collection leaves it under its old hash.
		this.propertyValue = value;
	}

	/**
	 * Gets the inclusive start time stamp.
	 * 
	 * @return The inclusive start time stamp.
	 */
	public Date getInclusiveStartTimeStamp()
	{
		// Callers must not modify the returned Date; it is the stored instance, and equals and
		// hashCode read it.
		return inclusiveStartTimeStamp;
	}

	/**
	 * Gets the exclusive end time stamp.
	 * 
	 * @return The exclusive end time stamp.
	 */
	public Date getExclusiveEndTimeStamp()
	{
		// Callers must not modify the returned Date; it is the stored instance, and equals and
		// hashCode read it.
		return exclusiveEndTimeStamp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		final int prime = 37;
		int result = 17;
		result = prime * result + super.hashCode();
		result = prime * result + Objects.hashCode(memberId);
		result = prime * result + Objects.hashCode(dimensionId);
		result = prime * result + Objects.hashCode(propertyId);
		// The revision is boxed, so this step adds 31 + revision. A revision of 3 adds 34.
		result = prime * result + Objects.hashCode(revision);
		result = prime * result + Objects.hashCode(locale);
		result = prime * result + Objects.hashCode(propertyValue);
		// A Date hashes from its millisecond value, so two Dates for the same instant hash alike.
		result = prime * result + Objects.hashCode(inclusiveStartTimeStamp);
		result = prime * result + Objects.hashCode(exclusiveEndTimeStamp);

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		if (obj.getClass() != getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}

		final CPSMemberPropertyValue other = (CPSMemberPropertyValue)obj;

		// Dates compare by millisecond value, and locales compare all of their parts. Two nulls in
		// the same field count as equal.
		return Objects.equal(memberId, other.memberId) &&
			   Objects.equal(dimensionId, other.dimensionId) &&
			   Objects.equal(propertyId, other.propertyId) &&
			   revision == other.revision &&
			   Objects.equal(locale, other.locale) &&
			   Objects.equal(propertyValue, other.propertyValue) &&
			   Objects.equal(inclusiveStartTimeStamp, other.inclusiveStartTimeStamp) &&
			   Objects.equal(exclusiveEndTimeStamp, other.exclusiveEndTimeStamp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(150);
		sb.append("MemberPropertyValue [memberId=").append(memberId);
		sb.append(", dimensionId=").append(dimensionId);
		sb.append(", propertyId=").append(propertyId);
		sb.append(", revision=").append(revision);
		sb.append(", locale=").append(locale);
		sb.append(", propertyValue=").append(propertyValue);
		sb.append(", inclusiveStartTimeStamp=").append(inclusiveStartTimeStamp);
		sb.append(", exclusiveEndTimeStamp=").append(exclusiveEndTimeStamp);
		sb.append(super.toString());
		sb.append("]");

		return sb.toString();
	}
}
