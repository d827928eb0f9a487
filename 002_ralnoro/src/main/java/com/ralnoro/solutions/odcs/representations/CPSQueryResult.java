/*
 * Represents a query result as a value object that Jackson builds from JSON through the annotated
 * constructor. The constructor copies the axis descriptors, numeric arrays, flag, strings and
 * execution time into fields that the getters return unchanged. Nothing here computes anything or
 * checks the fields against each other, such as whether the array lengths agree. hashCode and
 * equals fold in the superclass's result and then all fourteen fields, using the Arrays methods
 * for every array so that contents rather than identity decide. toString lists the same fields
 * followed by the superclass's text.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are ignored during deserialization instead of causing a failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSQueryResult extends CPSBaseRepresentation {

    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.query.result";
    /**
     * Plain concatenation, so the JSON value is always the base value followed by +json.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

    /**
     * axes is an array of descriptors while scope is a single descriptor. Each array field here
     * and below is stored as passed in and returned by its getter without copying.
     */
    private CPSAxisDescriptor[] axes;
    private CPSAxisDescriptor scope;
    private double[] values;
    private int[] cardinalities;
    private int[] multipliers;
    private int[] indices;
    private boolean compressed;
    private String errorCodes;
    private int executionTime;
    private String log;
    private String cellTypes;
    private String knownCellTypes;
    private int[] knownCellTypesIndices;
    private String compressedKnownCellTypesIndices;

    /**
     * Used by Jackson for deserialization, with each parameter bound by the name in its
     * annotation. An absent property leaves arrays and strings null and numbers or flags at 0 or
     * false.
     */
    @JsonCreator
    public CPSQueryResult(
        @JsonProperty("axes") 
    	final CPSAxisDescriptor[] axes, 
    	@JsonProperty("scope") 
    	final CPSAxisDescriptor scope,
    	@JsonProperty("values") 
    	final double[] values, 
    	@JsonProperty("cardinalities") 
    	final int[] cardinalities, 
    	@JsonProperty("multipliers") 
    	final int[] multipliers, 
    	@JsonProperty("indices") 
    	final int[] indices, 
    	@JsonProperty("compressed") 
    	final boolean compressed, 
    	@JsonProperty("errorCodes") 
    	final String errorCodes, 
    	@JsonProperty("executionTime") 
    	final int executionTime, 
    	@JsonProperty("log") 
    	final String log, 
    	@JsonProperty("cellTypes") 
    	final String cellTypes, 
    	@JsonProperty("knownCellTypes") 
    	final String knownCellTypes, 
    	@JsonProperty("knownCellTypesIndices") 
    	final int[] knownCellTypesIndices, 
    	@JsonProperty("compressedKnownCellTypesIndices") 
    	final String compressedKnownCellTypesIndices, 
    	@JsonProperty("version") 
    	final int version) {

        this.axes = axes;
        this.scope = scope;
        this.values = values;
        this.cardinalities = cardinalities;
        this.multipliers = multipliers;
        this.indices = indices; 
        this.compressed = compressed;
        this.errorCodes = errorCodes;
        this.executionTime = executionTime;
        this.log = log;
        this.cellTypes = cellTypes;
        this.knownCellTypes = knownCellTypes;
        this.knownCellTypesIndices = knownCellTypesIndices;
        this.compressedKnownCellTypesIndices = compressedKnownCellTypesIndices;
        // Assigns a field inherited from the superclass; this class does not hash or compare
        // version directly.
        this.version = version;
    }


    public CPSAxisDescriptor[] getAxes() {
        return this.axes; 
    }

    public CPSAxisDescriptor getScope() {
        return this.scope; 
    }

    public double[] getValues() {
        return this.values; 
    }

    public int[] getCardinalities() {
        return this.cardinalities; 
    }

    public int[] getMultipliers() {
        return this.multipliers; 
    }

    public int[] getIndices() {
        return this.indices; 
    }

    public boolean isCompressed() {
        return this.compressed; 
    }

    public String getErrorCodes() {
        return this.errorCodes; 
    }

    public int getExecutionTime() {
        return this.executionTime; 
    }

    public String getLog() {
        return this.log; 
    }

    public String getCellTypes() {
        return this.cellTypes; 
    }

    public String getKnownCellTypes() {
        return this.knownCellTypes; 
    }

    public int[] getKnownCellTypesIndices() {
        return this.knownCellTypesIndices; 
    }

    public String getCompressedKnownCellTypesIndices() {
        return this.compressedKnownCellTypesIndices; 
    }


    @Override
    public int hashCode() {
        // The running total starts at 17 and is multiplied by 37 before each field's hash is
        // added. Arrays.hashCode on axes calls each descriptor's own hashCode, and on values it
        // hashes each double's bits. An empty array adds 1 and a null array adds 0.
        final int prime = 37;
        int result = 17;
        result = prime * result + super.hashCode();
        result = prime * result + Arrays.hashCode(this.axes); 
        result = prime * result + com.google.common.base.Objects.hashCode(this.scope);
        result = prime * result + Arrays.hashCode(this.values);
        result = prime * result + Arrays.hashCode(this.cardinalities);
        result = prime * result + Arrays.hashCode(this.multipliers);
        result = prime * result + Arrays.hashCode(this.indices);
        // Guava's Objects.hashCode boxes compressed and executionTime and returns 31 plus the
        // boxed hash, so an executionTime of 5 adds 36.
        result = prime * result + com.google.common.base.Objects.hashCode(this.compressed);
        result = prime * result + com.google.common.base.Objects.hashCode(this.errorCodes);
        result = prime * result + com.google.common.base.Objects.hashCode(this.executionTime);
        result = prime * result + com.google.common.base.Objects.hashCode(this.log);
        result = prime * result + com.google.common.base.Objects.hashCode(this.cellTypes);
        result = prime * result + com.google.common.base.Objects.hashCode(this.knownCellTypes);
        result = prime * result + Arrays.hashCode(this.knownCellTypesIndices);
        result = prime * result + com.google.common.base.Objects.hashCode(this.compressedKnownCellTypesIndices);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // The null, identity, exact-class and superclass checks run before the field comparison,
        // so the cast cannot fail and objects of any other class never match.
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

        final CPSQueryResult k = (CPSQueryResult) obj;
        // Arrays.equals compares the axes descriptors pairwise with their own equals. It compares
        // values by the doubles' bit patterns, so NaN matches NaN there. The int arrays are
        // compared element by element, and two null arrays count as equal.
        return Arrays.equals(this.axes, k.axes)
               && com.google.common.base.Objects.equal(this.scope, k.scope)
               && Arrays.equals(this.values, k.values)
               && Arrays.equals(this.cardinalities, k.cardinalities)
               && Arrays.equals(this.multipliers, k.multipliers)
               && Arrays.equals(this.indices, k.indices)
               && this.compressed == k.compressed
               && com.google.common.base.Objects.equal(this.errorCodes, k.errorCodes)
               && this.executionTime == k.executionTime
               && com.google.common.base.Objects.equal(this.log, k.log)
               && com.google.common.base.Objects.equal(this.cellTypes, k.cellTypes)
               && com.google.common.base.Objects.equal(this.knownCellTypes, k.knownCellTypes)
               && Arrays.equals(this.knownCellTypesIndices, k.knownCellTypesIndices)
               && com.google.common.base.Objects.equal(this.compressedKnownCellTypesIndices, k.compressedKnownCellTypesIndices);
    }

    @Override
    public String toString() {
        // 25 is only the starting capacity; the builder grows as text is appended. Arrays.toString
        // writes each array's elements in brackets, or null for a null array.
        StringBuilder sb = new StringBuilder(25);
        sb.append("QueryResult [axes=").append(Arrays.toString(this.axes));
        sb.append(", scope=").append(this.scope);
        sb.append(", values=").append(Arrays.toString(this.values));
        sb.append(", cardinalities=").append(Arrays.toString(this.cardinalities));
        sb.append(", multipliers=").append(Arrays.toString(this.multipliers));
        sb.append(", indices=").append(Arrays.toString(this.indices));
        sb.append(", compressed=").append(this.compressed);
        sb.append(", errorCodes=").append(this.errorCodes);
        sb.append(", executionTime=").append(this.executionTime);
        sb.append(", log=").append(this.log);
        sb.append(", cellTypes=").append(this.cellTypes);
        sb.append(", knownCellTypes=").append(this.knownCellTypes);
        sb.append(", knownCellTypesIndices=").append(Arrays.toString(this.knownCellTypesIndices));
        sb.append(", compressedKnownCellTypesIndices=").append(this.compressedKnownCellTypesIndices);
        // The superclass's text follows compressedKnownCellTypesIndices directly, before the
        // closing bracket.
        sb.append(super.toString());
        sb.append("]");
        return sb.toString();
    }
}
