package com.ralnoro.risk.common.regrpt.xbrlrend;

/**
 * This class is for creating, Scenario members (typed or explicit) data
 * 
 * 
 */
public class ScenarioMember {

	/** enum for dimension type */
	public enum Type {
		EXPLICIT, TYPED
	}

	/** field for dimension type */
	private Type type;

	/** field for the domain of the typed member */
	private String typDomain;

	/** field for the namespace of typed domain */
	private String typDomain_NS;

	/** field for the namespace of typed domain */
	private String typDomain_NSUri;

	/** field for the domain value of typed dimension */
	private String typedDimensionValue;

	/** field for the domain of explicit member */
	private String dimension;

	/** field for the namespace of dimension member */
	private String dimensionNS;

	/** field for the namespace of dimension member */
	private String dimensionNSUri;

	/** field for the member value for dimension */
	private String memberValue;

	/** field for the namespace of dimension member value */
	private String memberValueNS;

	/** field for the namespace of dimension member value */
	private String memberValueNSUri;

	/**
	 * Constructor for ScenarioMember. The explicit and typed members will be
	 * created based on data available in dimData
	 * 
	 * @param dimData
	 *            :- DimensionData
	 * @param nsUtil
	 *            :- NameSpaceUtil
	 */
	public ScenarioMember(DimensionData dimData, NameSpaceUtil nsUtil) {
		// A null dimData leaves every field null, including type, so callers must handle a member
		// with no type.
		if (dimData != null) {
			String dim = dimData.getDimension();
			if (dim != null) {
				// Registers the prefix before the colon so its namespace is declared on the root
				// element; a value without a colon registers the whole string as the prefix.
				nsUtil.useNameSpace(dim.split(":")[0]);
				setDimension(dim);
			}
			// A typed dimension whose TypedDimension is null leaves type unset (null) rather than
			// falling back to EXPLICIT.
			if (dimData.isTyped()) {
				TypedDimension typedDimension = dimData.getTypedDimension();
				if (typedDimension != null) {
					setType(Type.TYPED);
					setTypDomain(typedDimension.getDomainName());
					// The typed domain namespace comes from the domain id, not from the prefix of
					// the domain name.
					setTypDomain_NS(nsUtil.getTypedDomainNS(typedDimension.getDomainId()));
					setTypedDimensionValue(typedDimension.getValue());
				}
			} else {
				// Explicit members are marked EXPLICIT even when the member value is null.
				setType(Type.EXPLICIT);
				String mem = dimData.getValue();
				if (mem != null) {
					// As with the dimension, the member prefix must be registered so the written
					// member QName resolves.
					nsUtil.useNameSpace(mem.split(":")[0]);
					setMemberValue(mem);
				}
			}
		}
	}

	/**
	 * get typed domain NS
	 * 
	 * @return
	 */
	public String getTypDomain_NS() {
		return typDomain_NS;
	}

	/**
	 * Set the typed domain NS
	 * 
	 * @param typDomain_NS
	 *            :- String
	 */
	public void setTypDomain_NS(String typDomain_NS) {
		this.typDomain_NS = typDomain_NS;
	}

	/**
	 * Get the type of the dimension
	 * 
	 * @return
	 */
	public Type getType() {
		return type;
	}

	/**
	 * set the type of the dimension
	 * 
	 * @param type
	 *            :- Type type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * get the typed domain
	 * 
	 * @return
	 */
	public String getTypDomain() {
		return typDomain;
	}

	/**
	 * Set the typed domain
	 * 
	 * @param typDomain
	 */
	public void setTypDomain(String typDomain) {
		this.typDomain = typDomain;
	}

	/**
	 * get the typed dimension value
	 * 
	 * @return
	 */
	public String getTypedDimensionValue() {
		return typedDimensionValue;
	}

	/**
	 * set the typed dimension value
	 * 
	 * @param typedDimensionValue
	 *            :- String
	 */
	public void setTypedDimensionValue(String typedDimensionValue) {
		this.typedDimensionValue = typedDimensionValue;
	}

	/**
	 * get the dimension
	 * 
	 * @return
	 */
	public String getDimension() {
		return dimension;
	}

	/**
	 * set the dimension
	 * 
	 * @param dimension
	 *            :- String dimension
	 */
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	/**
	 * get the explicit member value
	 * 
	 * @return
	 */
	public String getMemberValue() {
		return memberValue;
	}

	/**
	 * set the explicit member value
	 * 
	 * @param memberValue
	 *            :- String member value
	 */
	public void setMemberValue(String memberValue) {
		this.memberValue = memberValue;
	}

	/** Generated hashCode on all the fields */
	@Override
	public int hashCode() {
		// Every field takes part, with null counted as 0, so the hash stays consistent with
		// equals.
		final int prime = 31;
		int result = 1;
		// Fields are folded in a fixed order; for example, a single non-null dimension with hash h
		// gives 31 * (31^10) + ... with h at the first step, so reordering changes every hash.
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((dimensionNS == null) ? 0 : dimensionNS.hashCode());
		result = prime * result + ((dimensionNSUri == null) ? 0 : dimensionNSUri.hashCode());
		result = prime * result + ((memberValue == null) ? 0 : memberValue.hashCode());
		result = prime * result + ((memberValueNS == null) ? 0 : memberValueNS.hashCode());
		result = prime * result + ((memberValueNSUri == null) ? 0 : memberValueNSUri.hashCode());
		result = prime * result + ((typDomain == null) ? 0 : typDomain.hashCode());
		result = prime * result + ((typDomain_NS == null) ? 0 : typDomain_NS.hashCode());
		result = prime * result + ((typDomain_NSUri == null) ? 0 : typDomain_NSUri.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((typedDimensionValue == null) ? 0 : typedDimensionValue.hashCode());
		return result;
	}

	/**
	 * toString method, representing all the fields of the class
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ScenarioMember [type=");
		builder.append(type);
		builder.append(", typDomain=");
		builder.append(typDomain);
		builder.append(", typDomain_NS=");
		builder.append(typDomain_NS);
		builder.append(", typDomain_NSUri=");
		builder.append(typDomain_NSUri);
		builder.append(", typedDimensionValue=");
		builder.append(typedDimensionValue);
		builder.append(", dimension=");
		builder.append(dimension);
		builder.append(", dimensionNS=");
		builder.append(dimensionNS);
		builder.append(", dimensionNSUri=");
		builder.append(dimensionNSUri);
		builder.append(", memberValue=");
		builder.append(memberValue);
		builder.append(", memberValueNS=");
		builder.append(memberValueNS);
		builder.append(", memberValueNSUri=");
		builder.append(memberValueNSUri);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Generated equals method on all the fields 
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality compares all eleven fields, null-safely, and requires the exact same class, so
		// a subclass instance never equals a ScenarioMember.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScenarioMember other = (ScenarioMember) obj;
		if (dimension == null) {
			if (other.dimension != null)
				return false;
		} else if (!dimension.equals(other.dimension))
			return false;
		if (dimensionNS == null) {
			if (other.dimensionNS != null)
				return false;
		} else if (!dimensionNS.equals(other.dimensionNS))
			return false;
		if (dimensionNSUri == null) {
			if (other.dimensionNSUri != null)
				return false;
		} else if (!dimensionNSUri.equals(other.dimensionNSUri))
			return false;
		if (memberValue == null) {
			if (other.memberValue != null)
				return false;
		} else if (!memberValue.equals(other.memberValue))
			return false;
		if (memberValueNS == null) {
			if (other.memberValueNS != null)
				return false;
		} else if (!memberValueNS.equals(other.memberValueNS))
			return false;
		if (memberValueNSUri == null) {
			if (other.memberValueNSUri != null)
				return false;
		} else if (!memberValueNSUri.equals(other.memberValueNSUri))
			return false;
		if (typDomain == null) {
			if (other.typDomain != null)
				return false;
		} else if (!typDomain.equals(other.typDomain))
			return false;
		if (typDomain_NS == null) {
			if (other.typDomain_NS != null)
				return false;
		} else if (!typDomain_NS.equals(other.typDomain_NS))
			return false;
		if (typDomain_NSUri == null) {
			if (other.typDomain_NSUri != null)
				return false;
		} else if (!typDomain_NSUri.equals(other.typDomain_NSUri))
			return false;
		// The enum is compared by identity, which is exact for enum constants.
		if (type != other.type)
			return false;
		if (typedDimensionValue == null) {
			if (other.typedDimensionValue != null)
				return false;
		} else if (!typedDimensionValue.equals(other.typedDimensionValue))
			return false;
		return true;
	}

}
