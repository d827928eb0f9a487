package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSVersionRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a property filter rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMemberPropertyFilterRule extends CPSVersionRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	/** The property code. */
	private String propertyCode;

	/** The operator type. */
	private String operatorType;

	/** The values. */
	private String[] values;

	/**
	 * Creates a new member property filter rule instance.
	 * 
	 * @param propertyCode
	 *            The code value for the associated property.
	 * @param operatorType
	 *            The operator type.
	 * @param values
	 *            The values to which this rule applies.
	 * @param version
	 *            The representation media type version number.
	 */
	@JsonCreator
	public CPSMemberPropertyFilterRule(@JsonProperty(value = "propertyCode") String propertyCode,
									   @JsonProperty(value = "operatorType") String operatorType,
									   @JsonProperty(value = "values") String[] values,
									   @JsonProperty(value = "version") int version)
	{
		this.propertyCode = propertyCode;
		this.operatorType = operatorType;
		// The values array is kept as passed. Its contents and order take part in equals and
		// hashCode, so it must not be changed after construction.
		this.values = values;
		this.version = version;
	}

	/**
	 * Gets the property code.
	 * 
	 * @return The property code.
	 */
	public String getPropertyCode()
	{
		return propertyCode;
	}

	/**
	 * Gets the operator type.
	 * 
	 * @return The operator type.
	 */
	public String getOperatorType()
	{
		return operatorType;
	}

	/**
	 * Gets the values.
	 * 
	 * @return The values.
	 */
	public String[] getValues()
	{
		return values;
	}

	@Override
	public int hashCode()
	{
		final int prime = 37;
		int result = 17;
		// The base class here is CPSVersionRepresentation, so its hash is the one mixed in.
		result = prime * result + super.hashCode();
		result = prime * result + Objects.hashCode(propertyCode);
		result = prime * result + Objects.hashCode(operatorType);
		// A null array adds 0, while an empty array adds 1; the two therefore hash differently.
		result = prime * result + Arrays.hashCode(values);

		return result;
	}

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

		final CPSMemberPropertyFilterRule other = (CPSMemberPropertyFilterRule)obj;

		// Values are compared in order, so the same strings listed differently make the rules
		// unequal.
		return Objects.equal(propertyCode, other.propertyCode) &&
			   Objects.equal(operatorType, other.operatorType) &&
			   Arrays.equals(values, other.values);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(150);
		sb.append("MemberPropertyFilterRule [propertyCode=").append(propertyCode);
		sb.append(", operatorType=").append(operatorType);
		// A null array prints as "null" and an empty one as "[]".
		sb.append(", values=").append(Arrays.toString(values));
		sb.append(super.toString());
		sb.append("]");

		return sb.toString();
	}
}
