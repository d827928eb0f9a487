package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the properties for a member.
 * 
 * @see CPSMember
 * @see CPSMemberPropertyValue
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMemberProperties extends CPSBaseRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	/**
	 * The base name of this representation's media type.
	 */
	public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.member.properties";

	/**
	 * The JSON media type for this representation.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	/** The member. */
	private CPSMember member;

	/** The member property values. */
	private CPSMemberPropertyValue[] memberPropertyValues;

	/**
	 * Creates a new member properties instance.
	 * 
	 * @param member
	 *            The member.
	 * @param memberPropertyValues
	 *            The member property values.
	 * @param version
	 *            The representation media type version number.
	 */
	@JsonCreator
	public CPSMemberProperties(@JsonProperty(value = "member") CPSMember member,
							   @JsonProperty(value = "memberPropertyValues") CPSMemberPropertyValue[] memberPropertyValues,
							   @JsonProperty(value = "version") int version)
	{
		this.member = member;
		// The array is kept as passed. The caller must not change it afterwards, because equals
		// and hashCode read its contents directly.
		this.memberPropertyValues = memberPropertyValues;
		this.version = version;
	}

	/**
	 * Gets the member.
	 * 
	 * @return The member.
	 */
	public CPSMember getMember()
	{
		return member;
	}

	/**
	 * Gets the member property values.
	 * 
	 * @return The member property values.
	 */
	public CPSMemberPropertyValue[] getMemberPropertyValues()
	{
		return memberPropertyValues;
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
		result = prime * result + Objects.hashCode(member);
		// The hash is taken over the elements in order. A null array hashes to 0, while an empty
		// array hashes to 1.
		result = prime * result + Arrays.hashCode(memberPropertyValues);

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

		final CPSMemberProperties other = (CPSMemberProperties)obj;

		// Elements are compared pairwise with their own equals, in order. A null array equals only
		// another null, not an empty array, and the same values in a different order are unequal.
		return Objects.equal(member, other.member) &&
			   Arrays.equals(memberPropertyValues, other.memberPropertyValues);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(150);
		sb.append("MemberProperties [member=").append(member);
		// Arrays.toString prints each element's toString, or "null" for a null array.
		sb.append(", memberPropertyValues=").append(Arrays.toString(memberPropertyValues));
		sb.append(super.toString());
		sb.append("]");

		return sb.toString();
	}
}
