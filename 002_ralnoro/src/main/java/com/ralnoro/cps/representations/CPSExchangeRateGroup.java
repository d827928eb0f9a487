/*
 * Holds an exchange rate group as a JSON-bound value. Jackson builds it through the annotated
 * constructor, which copies each named property straight into a field, and properties the
 * constructor does not name are ignored rather than rejected. After construction only the
 * description and the two id arrays can be replaced; every other field is read-only. Equality and
 * hashing both start from the superclass result and then fold in the same eleven fields. toString
 * lists each field and then appends the superclass text.
 */
package com.ralnoro.cps.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSExchangeRateGroup extends CPSBaseRepresentation {

	public static final int MEDIA_TYPE_VERSION = 1;
	public final static String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.exchange.rate.group";
	/**
	 * The JSON media type is the base value with the "+json" suffix appended.
	 */
	public final static String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	private String planningAreaId;

	private String exchangeRateGroupId;

	private int revision;

	private int nlsRevision;

	private String code;

	private String name;

	private String description;

	private Locale locale;

	/**
	 * Stored by reference in both the constructor and the setter, and returned as is by the
	 * getter, so later changes to the array's contents alter equals, hashCode and toString for
	 * this object.
	 */
	private String[] exchangeRateSetIds;

	private String baseCurrencyMemberId;

	private String[] precedenceDimensionTypeIds;

	/**
	 * Assigns nothing in this class, so strings, arrays and the locale stay null and both
	 * revisions stay zero.
	 */
	public CPSExchangeRateGroup() {
        super();
    }
	

	/**
	 * Jackson calls this constructor during deserialization. An absent property arrives as null
	 * for the reference parameters and as zero for the int ones. The "version" property is written
	 * into the inherited version field rather than into a field of this class.
	 */
	@JsonCreator
    public CPSExchangeRateGroup(@JsonProperty("planningAreaId")
                                String planningAreaId,
    								@JsonProperty("exchangeRateGroupId")
										String exchangeRateGroupId,
    									@JsonProperty("revision")
    										int revision,
                                        @JsonProperty("nlsRevision")
                                        	int nlsRevision,
                                        @JsonProperty("code")
                                        	String code,
                                        @JsonProperty("name")
                                        	String name,
                                        @JsonProperty("description")
                                        	String description,
                                        @JsonProperty("locale")
                                        	Locale locale,
                                        @JsonProperty("exchangeRateSetIds")
                                        	String[] exchangeRateSetIds,
                                        @JsonProperty("baseCurrencyMemberId")
                                        	String baseCurrencyMemberId,
                                        @JsonProperty("precedenceDimensionTypeIds")
                                        	String[] precedenceDimensionTypeIds,
    									@JsonProperty("version")
    										int version) {
        super();
        this.planningAreaId = planningAreaId;
        this.exchangeRateGroupId = exchangeRateGroupId;
        this.revision = revision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.exchangeRateSetIds = exchangeRateSetIds;
        this.baseCurrencyMemberId = baseCurrencyMemberId;
        this.precedenceDimensionTypeIds = precedenceDimensionTypeIds;
        this.version = version;
    }
	
	public String getPlanningAreaId() {
		return planningAreaId;
	}

	public String getExchangeRateGroupId() {
		return exchangeRateGroupId;
	}

	public int getRevision() {
		return revision;
	}

	public int getNlsRevision() {
		return nlsRevision;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Locale getLocale() {
		return locale;
	}
	
	public String[] getExchangeRateSetIds() {
		return exchangeRateSetIds;
	}

	public void setExchangeRateSetIds(String[] exchangeRateSetIds) {
		this.exchangeRateSetIds = exchangeRateSetIds;
	}

	public String getBaseCurrencyMemberId() {
		return baseCurrencyMemberId;
	}
	
	public String[] getPrecedenceDimensionTypeIds() {
		return precedenceDimensionTypeIds;
	}

	public void setPrecedenceDimensionTypeIds(
			String[] precedenceDimensionTypeIds) {
		this.precedenceDimensionTypeIds = precedenceDimensionTypeIds;
	}
	
	@Override
    public int hashCode()
    {
        // Seed 17 and multiplier 37 mix the fields in order, so reordering these lines changes
        // every hash value.
        int prime = 37;
        int result = 17;
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(planningAreaId);
        result = prime * result + Objects.hashCode(exchangeRateGroupId);
        // Guava's varargs hashCode wraps the boxed int in a one-element array, so a revision of 5
        // contributes 31 + 5 = 36 rather than 5.
        result = prime * result + Objects.hashCode(revision);
        result = prime * result + Objects.hashCode(nlsRevision);
        result = prime * result + Objects.hashCode(code);
        result = prime * result + Objects.hashCode(name);
        result = prime * result + Objects.hashCode(description);
        result = prime * result + Objects.hashCode(locale);
        // Arrays.hashCode hashes element by element and yields 0 for a null array, which matches
        // the Arrays.equals comparison in equals.
        result = prime * result + Arrays.hashCode(exchangeRateSetIds);
        result = prime * result + Objects.hashCode(baseCurrencyMemberId);
        result = prime * result + Arrays.hashCode(precedenceDimensionTypeIds);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        
        if (this == obj) return true;

        // Requires an exact class match; since the class is final, this only rejects objects of
        // other types.
        if (obj.getClass() != getClass()) return false;

        // The superclass comparison runs first, so whatever state it checks must match before the
        // fields here are examined.
        if (!super.equals(obj)) return false;

        final CPSExchangeRateGroup other = (CPSExchangeRateGroup) obj;

        // Guava's Objects.equal treats two nulls as equal, and Arrays.equals does the same for two
        // null arrays, so unset fields do not break equality.
        return (Objects.equal(planningAreaId, other.planningAreaId) && Objects
        		.equal(exchangeRateGroupId, other.exchangeRateGroupId))
        		&& this.revision == other.revision
        		&& this.nlsRevision == other.nlsRevision
        		&& Objects.equal(code, other.code) 
        		&& Objects.equal(name, other.name) 
        		&& Objects.equal(description, other.description)
        		&& Objects.equal(locale, other.locale)
        		&& Arrays.equals(exchangeRateSetIds, other.exchangeRateSetIds)
        		&& Objects.equal(baseCurrencyMemberId, other.baseCurrencyMemberId)
        		&& Arrays.equals(precedenceDimensionTypeIds, other.precedenceDimensionTypeIds);
    }

    @Override
    public String toString()
    {
        // The capacity of 150 is only an initial size; the builder grows when ids or arrays are
        // longer.
        StringBuilder sb = new StringBuilder(150);
        
        sb.append("ExchangeRateGroup [planningAreaId=")
        	.append(this.planningAreaId);
        sb.append(", exchangeRateGroupId=")
        	.append(this.exchangeRateGroupId);
        sb.append(", revision=")
        	.append(this.revision);
        sb.append(", nlsRevision=")
    		.append(this.nlsRevision);
        sb.append(", code=")
        	.append(this.code);
        sb.append(", name=")
    		.append(this.name);
        sb.append(", description=")
        	.append(this.description);
        sb.append(", locale=")
    		.append(this.locale);
        // Arrays.toString renders the elements, for example "[a, b]", and prints "null" for a null
        // array instead of throwing.
        sb.append(", exchangeRateSetIds=")
    		.append(Arrays.toString(this.exchangeRateSetIds));
        sb.append(", baseCurrencyMemberId=")
	    	.append(this.baseCurrencyMemberId);
        sb.append(", precedenceDimensionTypeIds=")
    		.append(Arrays.toString(this.precedenceDimensionTypeIds));
        // The superclass text follows the last field value with no separator and sits just before
        // the closing bracket.
        sb.append(super.toString());    
        sb.append("]");
        
        return sb.toString();
    }
	
}
