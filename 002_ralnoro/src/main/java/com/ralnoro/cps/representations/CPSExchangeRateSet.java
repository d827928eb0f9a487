/*
 * Holds an exchange rate set as a JSON-bound value that is built only through its annotated
 * Jackson constructor. Because the class has no setters, it is read-only afterwards. Unknown JSON
 * properties are ignored. equals and hashCode both build on the superclass result and then cover
 * the same ten fields, with the dimension type id array compared and hashed element by element.
 * toString lists these fields and appends the superclass text.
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
public final class CPSExchangeRateSet extends CPSBaseRepresentation {

	public static final int MEDIA_TYPE_VERSION = 1;
	public final static String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.exchange.rate.set";
	/**
	 * The JSON media type appends "+json" to the base value.
	 */
	public final static String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	private String planningAreaId;

	private String exchangeRateSetId;

	private int revision;

	private int nlsRevision;

	private String code;

	private String name;

	private String description;

	private Locale locale;

	private String baseCurrencyMemberId;

	/**
	 * Kept by reference as passed to the constructor and returned as is by the getter, so changing
	 * the array's contents later changes this object's hash and equality.
	 */
	private String[] dimensionTypeIds;

	/**
	 * Every field, including the inherited version, comes from the matching JSON property. An
	 * absent property leaves a reference field null and an int field zero.
	 */
	@JsonCreator
    public CPSExchangeRateSet(@JsonProperty("planningAreaId")
                                    String planningAreaId,
    								@JsonProperty("exchangeRateSetId")
										String exchangeRateSetId,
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
                                        @JsonProperty("baseCurrencyMemberId")
                                        	String baseCurrencyMemberId,
                                        @JsonProperty("dimensionTypeIds")
                                        	String[] dimensionTypeIds,
                                        @JsonProperty("version")
                                        	int version) {
        super();
        this.planningAreaId = planningAreaId;
        this.exchangeRateSetId = exchangeRateSetId;
        this.revision = revision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.baseCurrencyMemberId = baseCurrencyMemberId;
        this.dimensionTypeIds = dimensionTypeIds;
        this.version = version;
    }
	
	public String getPlanningAreaId() {
		return planningAreaId;
	}

	public String getExchangeRateSetId() {
		return exchangeRateSetId;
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

	public Locale getLocale() {
		return locale;
	}

	public String getBaseCurrencyMemberId() {
		return baseCurrencyMemberId;
	}

	public String[] getDimensionTypeIds() {
		return dimensionTypeIds;
	}

	@Override
    public int hashCode()
    {
        // Each step multiplies the running total by 37, so the order of the fields below
        // determines the resulting value.
        int prime = 37;
        int result = 17;
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(planningAreaId);
        result = prime * result + Objects.hashCode(exchangeRateSetId);
        // The int is boxed and passed through Guava's varargs hashCode, so a revision r adds 31 +
        // r; for r = 2 that is 33.
        result = prime * result + Objects.hashCode(revision);
        result = prime * result + Objects.hashCode(nlsRevision);
        result = prime * result + Objects.hashCode(code);
        result = prime * result + Objects.hashCode(name);
        result = prime * result + Objects.hashCode(description);
        result = prime * result + Objects.hashCode(locale);
        result = prime * result + Objects.hashCode(baseCurrencyMemberId);
        // Arrays.hashCode is element-wise and returns 0 for null, which is consistent with the
        // Arrays.equals check in equals.
        result = prime * result + Arrays.hashCode(dimensionTypeIds);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        
        if (this == obj) return true;

        // Requires an exact class match; the class is final, so this only turns away other types.
        if (obj.getClass() != getClass()) return false;

        // The base class must report equality before any field here is compared.
        if (!super.equals(obj)) return false;

        final CPSExchangeRateSet other = (CPSExchangeRateSet) obj;

        // Each comparison tolerates nulls: two null values, or two null arrays, count as equal.
        return (Objects.equal(planningAreaId, other.planningAreaId) && Objects
        		.equal(exchangeRateSetId, other.exchangeRateSetId))
        		&& this.revision == other.revision
        		&& this.nlsRevision == other.nlsRevision
        		&& Objects.equal(code, other.code) 
        		&& Objects.equal(name, other.name) 
        		&& Objects.equal(description, other.description)
        		&& Objects.equal(locale, other.locale)
        		&& Objects.equal(baseCurrencyMemberId, other.baseCurrencyMemberId)
        		&& Arrays.equals(dimensionTypeIds, other.dimensionTypeIds);
    }

    @Override
    public String toString()
    {
        // 150 is only a starting capacity; the builder enlarges itself for longer content.
        StringBuilder sb = new StringBuilder(150);
        
        sb.append("ExchangeRateSet [planningAreaId=")
        	.append(this.planningAreaId);
        sb.append(", exchangeRateSetId=")
        	.append(this.exchangeRateSetId);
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
        sb.append(", baseCurrencyMemberId=")
	    	.append(this.baseCurrencyMemberId);
        // A null array prints as "null"; otherwise the elements appear bracketed and
        // comma-separated.
        sb.append(", dimensionTypeIds=")
        	.append(Arrays.toString(this.dimensionTypeIds));
        // The superclass text is appended directly after the last value, with no separator, before
        // the closing bracket.
        sb.append(super.toString());    
        sb.append("]");
        
        return sb.toString();
    }
	
}
