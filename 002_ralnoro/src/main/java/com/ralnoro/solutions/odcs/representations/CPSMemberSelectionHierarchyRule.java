package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a member selection hierarchy rule.
 * 
 * @see CPSMemberPropertyFilterRule
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMemberSelectionHierarchyRule extends CPSBaseRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;
	
	/**
	 * The base name of this representation's media type.
	 */
	public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.member.selection.hierarchy.rule";

	/**
	 * The JSON media type for this representation.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	/** The dimension type id. */
	private String dimensionTypeId;

	/**
	 * True to include virtual children this hierarchy selection, false to
	 * exclude.
	 */
	private boolean includeVirtualChildren;

	/** An array of protected member IDs. */
	private String[] protectedMemberIds;

	/**
	 * An array of member property filter rules defined for this member
	 * selection hierarchy rule.
	 */
	private CPSMemberPropertyFilterRule[] memberPropertyFilterRules;

	/**
	 * An array of member IDs corresponding to the member selection rules.
	 */
	private String[] memberSelectionRuleMemberIds;

	/** An integer array of member selection rule types. */
	private int[] memberSelectionRuleTypes;

	/**
	 * Creates a new member selection hierarchy rule instance.
	 * 
	 * @param dimensionTypeId
	 *            The dimension type id.
	 * @param includeVirtualChildren
	 *            True to include virtual children this hierarchy selection,
	 *            false to exclude.
	 * @param protectedMemberIds
	 *            An array of protected member IDs.
	 * @param memberPropertyFilterRules
	 *            An array of member property filter rules defined for this
	 *            member selection hierarchy rule.
	 * @param memberSelectionRuleMemberIds
	 *            An array of member IDs corresponding to the member selection
	 *            rules.
	 * @param memberSelectionRuleTypes
	 *            An integer array of member selection rule types.
	 * @param version
	 *            The representation media type version number.
	 */
	@JsonCreator
	public CPSMemberSelectionHierarchyRule(@JsonProperty(value = "dimensionTypeId") String dimensionTypeId,
										   @JsonProperty(value = "includeVirtualChildren") boolean includeVirtualChildren,
										   @JsonProperty(value = "protectedMemberIds") String[] protectedMemberIds,
										   @JsonProperty(value = "memberPropertyFilterRules") CPSMemberPropertyFilterRule[] memberPropertyFilterRules,
										   @JsonProperty(value = "memberSelectionRuleMemberIds") String[] memberSelectionRuleMemberIds,
										   @JsonProperty(value = "memberSelectionRuleTypes") int[] memberSelectionRuleTypes,
										   @JsonProperty(value = "version") int version)
	{
		// A property absent from the JSON arrives as null for the arrays and string, false for
		// includeVirtualChildren, and 0 for version.
		this.dimensionTypeId = dimensionTypeId;
		this.includeVirtualChildren = includeVirtualChildren;
		this.protectedMemberIds = protectedMemberIds;
		this.memberPropertyFilterRules = memberPropertyFilterRules;
		// memberSelectionRuleMemberIds and memberSelectionRuleTypes are held as two separate
		// arrays. Nothing here checks that they have the same length.
		this.memberSelectionRuleMemberIds = memberSelectionRuleMemberIds;
		// All four arrays are kept as passed. Their contents feed equals and hashCode, so they
		// must not be changed after construction.
		this.memberSelectionRuleTypes = memberSelectionRuleTypes;
		this.version = version;
	}

	/**
	 * Gets the dimension type id.
	 * 
	 * @return The dimension type id.
	 */
	public String getDimensionTypeId()
	{
		return dimensionTypeId;
	}

	/**
	 * Returns true to include virtual children this hierarchy selection, false
	 * to exclude.
	 * 
	 * @return True to include virtual children this hierarchy selection, false
	 *         to exclude.
	 */
	public boolean isIncludeVirtualChildren()
	{
		return includeVirtualChildren;
	}

	/**
	 * Gets an array of protected member IDs.
	 * 
	 * @return An array of protected member IDs.
	 */
	public String[] getProtectedMemberIds()
	{
		return protectedMemberIds;
	}

	/**
	 * Gets and array of member property filter rules defined for this member
	 * selection hierarchy rule.
	 * 
	 * @return An array of member property filter rules defined for this member
	 *         selection hierarchy rule.
	 */
	public CPSMemberPropertyFilterRule[] getMemberPropertyFilterRules()
	{
		return memberPropertyFilterRules;
	}

	/**
	 * Gets an array of member IDs corresponding to the member selection rules.
	 * 
	 * @return An array of member IDs corresponding to the member selection
	 *         rules.
	 */
	public String[] getMemberSelectionRuleMemberIds()
	{
		return memberSelectionRuleMemberIds;
	}

	/**
	 * Gets an integer array of member selection rule types.
	 * 
	 * @return An integer array of member selection rule types.
	 */
	public int[] getMemberSelectionRuleTypes()
	{
		// This returns the stored array itself, not a copy.
		return memberSelectionRuleTypes;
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
		result = prime * result + Objects.hashCode(dimensionTypeId);
		// The boolean is boxed, so this step adds 1262 for true or 1268 for false.
		result = prime * result + Objects.hashCode(includeVirtualChildren);
		result = prime * result + Arrays.hashCode(protectedMemberIds);
		// Each filter rule's own hashCode is used in order, so this value changes whenever any
		// nested rule's fields change.
		result = prime * result + Arrays.hashCode(memberPropertyFilterRules);
		result = prime * result + Arrays.hashCode(memberSelectionRuleMemberIds);
		// The int[] overload hashes the values directly, so an array holding only 2 adds 31 + 2 =
		// 33.
		result = prime * result + Arrays.hashCode(memberSelectionRuleTypes);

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

		final CPSMemberSelectionHierarchyRule other = (CPSMemberSelectionHierarchyRule)obj;

		// Objects.equal on the boxed boolean gives the same result as ==.
		return Objects.equal(dimensionTypeId, other.dimensionTypeId) &&
			   Objects.equal(includeVirtualChildren, other.includeVirtualChildren) &&
			   Arrays.equals(protectedMemberIds, other.protectedMemberIds) &&
			   Arrays.equals(memberPropertyFilterRules, other.memberPropertyFilterRules) &&
			   Arrays.equals(memberSelectionRuleMemberIds, other.memberSelectionRuleMemberIds) &&
			   Arrays.equals(memberSelectionRuleTypes, other.memberSelectionRuleTypes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(150);
		sb.append("MemberSelectionHierarchyRule [dimensionTypeId=").append(dimensionTypeId);
		sb.append(", includeVirtualChildren=").append(includeVirtualChildren);
		sb.append(", protectedMemberIds=").append(Arrays.toString(protectedMemberIds));
		// Arrays.toString calls each filter rule's toString, so the nested rules print in full.
		sb.append(", memberPropertyFilterRules=").append(Arrays.toString(memberPropertyFilterRules));
		sb.append(", memberSelectionRuleMemberIds=").append(Arrays.toString(memberSelectionRuleMemberIds));
		sb.append(", memberSelectionRuleTypes=").append(Arrays.toString(memberSelectionRuleTypes));
		sb.append(super.toString());
		sb.append("]");

		return sb.toString();
	}
}
