/*
 * Holds one property record as a value object that Jackson builds from JSON through the annotated
 * constructor, which copies each named JSON field into a private field that a getter then returns.
 * There are no setters, so after construction the state changes only through the array that
 * getEnumValues exposes. hashCode and equals start from the superclass's result and then cover the
 * same thirteen fields, and toString lists them before the superclass's text, so a field added
 * here has to go into all three methods.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped during deserialization instead of making it fail, so a
 * payload with extra fields still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSProperty extends CPSBaseRepresentation {

    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.property";
    /**
     * Plain concatenation of the base value and the +json suffix, so changing the base value
     * changes both constants.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    
    private String propertyId;
    private int revision;
    private int nlsRevision;
    private String code;
    private String name;
    private String description;
    private Locale locale;
    private int type;
    private boolean customFlag;
    private int options;
    /**
     * Kept as the caller's array and returned by the same reference, so writing into it changes
     * this object's equals and hashCode results.
     */
    private String[] enumValues;
    private double minValue;
    private double maxValue;

    /**
     * Jackson deserializes through this constructor and binds each parameter by the name in its
     * annotation, not by the Java name, so oRevision receives the revision field. A property
     * absent from the JSON arrives as null for objects, or as 0, 0.0 or false for primitives.
     */
    @JsonCreator
    public CPSProperty(
    	@JsonProperty("propertyId") 
    	final String propertyId, 
    	@JsonProperty("revision") 
    	final int oRevision, 
    	@JsonProperty("nlsRevision") 
    	final int nlsRevision, 
    	@JsonProperty("code") 
    	final String code, 
    	@JsonProperty("name") 
    	final String name, 
    	@JsonProperty("description") 
    	final String description, 
    	@JsonProperty("locale") 
    	final Locale locale, 
    	@JsonProperty("type") 
    	final int type, 
    	@JsonProperty("customFlag") 
    	final boolean customFlag, 
    	@JsonProperty("options") 
    	final int options, 
    	@JsonProperty("enumValues") 
    	final String[] enumValues, 
    	@JsonProperty("minValue") 
    	final double minValue, 
    	@JsonProperty("maxValue") 
    	final double maxValue, 
    	@JsonProperty("version") 
    	final int version) {

    	this.propertyId = propertyId;
        this.revision = oRevision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.type = type;
        this.customFlag = customFlag;
        this.options = options;
        this.enumValues = enumValues;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Assigns a field inherited from the superclass, since none is declared here; this class
        // neither hashes nor compares version directly.
        this.version = version;
    }

    public String getPropertyId() {
        return this.propertyId; 
    }
    
    public int getRevision() {
        return this.revision; 
    }
    
    public int getNlsRevision() {
        return this.nlsRevision; 
    }
    
    public String getCode() {
        return this.code; 
    }
    
    public String getName() {
        return this.name; 
    }
    
    public String getDescription() {
        return this.description; 
    }
    
    public Locale getLocale() {
        return this.locale; 
    }
    
    public int getType() {
        return this.type; 
    }
    
    public boolean isCustomFlag() {
        return this.customFlag; 
    }
    
    public int getOptions() {
        return this.options; 
    }
    
    public String[] getEnumValues() {
        return this.enumValues; 
    }
    
    public double getMinValue() {
        return this.minValue; 
    }
    
    public double getMaxValue() {
        return this.maxValue; 
    }

    
    @Override
    public int hashCode() {
        // Starts at 17 and, for each field, multiplies by 37 and adds that field's hash, so the
        // first step gives 37*17 = 629 plus the superclass hash. Guava's Objects.hashCode wraps
        // its argument in an Object array, so a boxed value adds 31 plus its own hash and a null
        // adds 31; customFlag true adds 31+1231 = 1262. enumValues goes through Arrays.hashCode
        // because a String array passed to the varargs method would become the argument list
        // itself.
        final int prime = 37;
        int result = 17;
        result = prime * result + super.hashCode();
        result = prime * result + com.google.common.base.Objects.hashCode(this.propertyId);
        result = prime * result + com.google.common.base.Objects.hashCode(this.revision);
        result = prime * result + com.google.common.base.Objects.hashCode(this.nlsRevision);
        result = prime * result + com.google.common.base.Objects.hashCode(this.code);
        result = prime * result + com.google.common.base.Objects.hashCode(this.name);
        result = prime * result + com.google.common.base.Objects.hashCode(this.description);
        result = prime * result + com.google.common.base.Objects.hashCode(this.locale);
        result = prime * result + com.google.common.base.Objects.hashCode(this.type);
        result = prime * result + com.google.common.base.Objects.hashCode(this.customFlag);
        result = prime * result + com.google.common.base.Objects.hashCode(this.options);
        result = prime * result + Arrays.hashCode(this.enumValues);
        result = prime * result + com.google.common.base.Objects.hashCode(this.minValue);
        result = prime * result + com.google.common.base.Objects.hashCode(this.maxValue);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Checks run in this order: null, same reference, exact runtime class, then the
        // superclass. Only another CPSProperty with matching inherited state reaches the field
        // comparison.
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        
        final CPSProperty k = (CPSProperty) obj;
        // Objects.equal treats two nulls as equal and primitives use ==. Arrays.equals compares
        // enumValues element by element, so two null arrays match but a null and an empty array do
        // not.
        return com.google.common.base.Objects.equal(this.propertyId, k.propertyId)
               && this.revision == k.revision
               && this.nlsRevision == k.nlsRevision
               && com.google.common.base.Objects.equal(this.code, k.code)
               && com.google.common.base.Objects.equal(this.name, k.name)
               && com.google.common.base.Objects.equal(this.description, k.description)
               && com.google.common.base.Objects.equal(this.locale, k.locale)
               && this.type == k.type
               && this.customFlag == k.customFlag
               && this.options == k.options
               && Arrays.equals(this.enumValues, k.enumValues)
               && this.minValue == k.minValue
               && this.maxValue == k.maxValue;
    }
    
    @Override
    public String toString() {
        // 150 is only the starting capacity, and the builder grows as text is appended.
        // Arrays.toString prints a null enumValues as null.
        StringBuilder sb = new StringBuilder(150);
        sb.append("Property [propertyId=").append(this.propertyId);
        sb.append(", revision=").append(this.revision);
        sb.append(", nlsRevision=").append(this.nlsRevision);
        sb.append(", code=").append(this.code);
        sb.append(", name=").append(this.name);
        sb.append(", description=").append(this.description);
        sb.append(", locale=").append(this.locale);
        sb.append(", type=").append(this.type);
        sb.append(", customFlag=").append(this.customFlag);
        sb.append(", options=").append(this.options);
        sb.append(", enumValues=").append(Arrays.toString(this.enumValues));
        sb.append(", minValue=").append(this.minValue);
        sb.append(", maxValue=").append(this.maxValue);
        // The superclass's text follows maxValue directly, inside the closing bracket.
        sb.append(super.toString());
        sb.append("]");
        return sb.toString();
    }
}
