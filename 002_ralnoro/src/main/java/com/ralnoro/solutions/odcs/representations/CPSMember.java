package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a member.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMember extends CPSBaseRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	/**
	 * The base name of this representation's media type.
	 */
	public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.member";

	/**
	 * The JSON media type for this representation.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	/** The member ID. */
	private String memberId;

	/** The dimension ID for the dimension to which this member belongs. */
	private String dimensionId;

	/** The revision number. */
	private int revision;

	/** The NLS revision number. */
	private int nlsRevision;

	/** The value that identifies the member within its dimension. */
	private String code;

	/** The name. */
	private String name;

	/** The description. */
	private String description;

	/** The locale used to get the name and description values. */
	private Locale locale;

	/** The member type. */
	private int memberType;

	/** The hidden flag. */
	private boolean hiddenFlag;

	/** The custom flag. */
	private boolean customFlag;

	/**
	 * Creates a new member.
	 * 
	 * @param memberId
	 *            The member ID.
	 * @param dimensionId
	 *            The dimension ID.
	 * @param revision
	 *            the revision number
	 * @param nlsRevision
	 *            The NLS revision number.
	 * @param code
	 *            The code value.
	 * @param name
	 *            The name.
	 * @param description
	 *            The description.
	 * @param locale
	 *            The locale.
	 * @param memberType
	 *            The member type.
	 * @param hiddenFlag
	 *            The hidden flag value.
	 * @param customFlag
	 *            The customFlag value.
	 * @param version
	 *            the representation media type version number
	 */
	@JsonCreator
	public CPSMember(@JsonProperty(value = "memberId") String memberId,
			         @JsonProperty(value = "dimensionId") String dimensionId,
			         @JsonProperty(value = "revision") int revision,
			         @JsonProperty(value = "nlsRevision") int nlsRevision,
			         @JsonProperty(value = "code") String code,
			         @JsonProperty(value = "name") String name,
			         @JsonProperty(value = "description") String description,
			         @JsonProperty(value = "locale") Locale locale,
			         @JsonProperty(value = "memberType") int memberType,
			         @JsonProperty(value = "hiddenFlag") boolean hiddenFlag,
			         @JsonProperty(value = "customFlag") boolean customFlag,
			         @JsonProperty(value = "version") int version)
	{
		// A property absent from the JSON arrives as null, or as 0 or false for the primitive
		// fields. Nothing is rejected here.
		this.memberId = memberId;
		this.dimensionId = dimensionId;
		this.revision = revision;
		this.nlsRevision = nlsRevision;
		this.code = code;
		this.name = name;
		this.description = description;
		this.locale = locale;
		this.memberType = memberType;
		this.hiddenFlag = hiddenFlag;
		this.customFlag = customFlag;
		// The version is kept as supplied and is not checked against MEDIA_TYPE_VERSION here.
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
	 * Gets the revision number.
	 * 
	 * @return the revision number
	 */
	public int getRevision()
	{
		return revision;
	}

	/**
	 * Gets the NLS revision number.
	 * 
	 * @return The NLS revision number.
	 */
	public int getNlsRevision()
	{
		return nlsRevision;
	}

	/**
	 * Gets the member code value. 
	 * 
	 * @return the code value
	 */
	public String getCode()
	{
		return code;
	}

	/**
	 * Gets the name value.
	 * 
	 * @return The name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name value.
	 * 
	 * @param name
	 *            The name.
	 */
	@JsonIgnore
	public void setName(String name)
	{
		// name, description, hiddenFlag and customFlag are the only mutable fields, and all four
		// feed equals and hashCode. Changing one while the member is a key in a hash-based
		// collection leaves it under its old hash, so lookups stop finding it.
		this.name = name;
	}

	/**
	 * Gets the description value.
	 * 
	 * @return The description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description value.
	 * 
	 * @param description
	 *            The description.
	 */
	@JsonIgnore
	public void setDescription(String description)
	{
		this.description = description;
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
	 * Gets the dimension ID.
	 * 
	 * @return The dimension ID.
	 */
	public String getDimensionId()
	{
		return dimensionId;
	}

	/**
	 * Gets the member type.
	 * 
	 * @return The member type.
	 */
	public int getMemberType()
	{
		return memberType;
	}
	
	/**
	 * Returns the hidden flag value.
	 * 
	 * @return The hidden flag value.
	 */
	public boolean isHiddenFlag()
	{
		return hiddenFlag;
	}

	/**
	 * Set the hidden flag value.
	 * 
	 * @param hidden
	 *            The hidden flag value.
	 */
	@JsonIgnore
	public void setHiddenFlag(boolean hidden)
	{
		// This changes hashCode and equals, with the same effect as setName.
		hiddenFlag = hidden;
	}

	/**
	 * Returns the custom flag value.
	 * 
	 * @return The custom flag value.
	 */
	public boolean isCustomFlag()
	{
		return customFlag;
	}

	/**
	 * Set the custom flag value.
	 * 
	 * @param custom
	 *            The custom flag value.
	 */
	@JsonIgnore
	public void setCustomFlag(boolean custom)
	{
		// This changes hashCode and equals, with the same effect as setName.
		customFlag = custom;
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
		// Objects.hashCode boxes the int and hashes a one-element array, giving 31 + value. A
		// revision of 5 adds 36.
		result = prime * result + Objects.hashCode(revision);
		result = prime * result + Objects.hashCode(nlsRevision);
		result = prime * result + Objects.hashCode(code);
		result = prime * result + Objects.hashCode(name);
		result = prime * result + Objects.hashCode(description);
		result = prime * result + Objects.hashCode(locale);
		result = prime * result + Objects.hashCode(memberType);
		// A Boolean hashes to 1231 for true and 1237 for false, so this step adds 1262 or 1268.
		result = prime * result + Objects.hashCode(hiddenFlag);
		result = prime * result + Objects.hashCode(customFlag);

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
		// An exact class match, rather than instanceof, means an instance of any other class never
		// compares equal.
		if (obj.getClass() != getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}

		final CPSMember other = (CPSMember)obj;

		// Primitive fields are compared with ==, which agrees with their boxed hashes above.
		// Objects.equal treats two nulls as equal, so null strings or locales on both sides still
		// match.
		return Objects.equal(memberId, other.memberId) &&
			   Objects.equal(dimensionId, other.dimensionId) &&
			   revision == other.revision &&
			   nlsRevision == other.nlsRevision &&
			   Objects.equal(code, other.code) &&
			   Objects.equal(name, other.name) &&
			   Objects.equal(description, other.description) &&
			   Objects.equal(locale, other.locale) &&
			   memberType == other.memberType &&
			   hiddenFlag == other.hiddenFlag &&
			   customFlag == other.customFlag ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// 150 is only the starting capacity; the builder grows for longer content.
		final StringBuilder sb = new StringBuilder(150);
		sb.append("Member [memberId=").append(memberId);
		sb.append(", dimensionId=").append(dimensionId);
		sb.append(", revision=").append(revision);
		sb.append(", nlsRevision=").append(nlsRevision);
		sb.append(", code=").append(code);
		sb.append(", name=").append(name);
		sb.append(", description=").append(description);
		sb.append(", locale=").append(locale);
		sb.append(", memberType=").append(memberType);
		sb.append(", hiddenFlag=").append(hiddenFlag);
		sb.append(", customFlag=").append(customFlag);
		sb.append(super.toString());
		sb.append("]");

		return sb.toString();
	}
}
