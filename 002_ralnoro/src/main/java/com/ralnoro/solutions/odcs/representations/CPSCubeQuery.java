/*
 * Read-only JSON representation of a cube query that names a virtual cube, an array of
 * single-dimension axes and query options, plus the version from CPSBaseRepresentation and the
 * media type strings and version number for this representation.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST representation of a cube query
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSCubeQuery extends CPSBaseRepresentation {

    public final static int MEDIA_TYPE_VERSION = 1;
    public final static String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.cube.query";
    public final static String MEDIA_TYPE_JSON_VALUE = "application/vnd.sas.planning.cube.query+json";

    private String virtualCubeId;
    private CPSSingleDimensionAxis[] singleDimensionAxes;
    private CPSQueryOptions queryOptions;

	/**
	 * Keeps the given array as is; a null axes array and null options are both accepted by equals
	 * and hashCode.
	 */
	@JsonCreator
	public CPSCubeQuery(
			@JsonProperty("virtualCubeId") String virtualCubeId,
			@JsonProperty("singleDimensionAxes") CPSSingleDimensionAxis[] singleDimensionAxes,
			@JsonProperty("queryOptions") CPSQueryOptions queryOptions,
			@JsonProperty("version") int version) {
		super();
        this.virtualCubeId = virtualCubeId;
        this.singleDimensionAxes = singleDimensionAxes;
        this.queryOptions = queryOptions;
        this.version = version;
	}

    public String getVirtualCubeId() {
        return virtualCubeId;
    }

    public CPSSingleDimensionAxis[] getSingleDimensionAxes() {
        return singleDimensionAxes;
    }

    public CPSQueryOptions getQueryOptions() {
        return queryOptions;
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 17;
        result = prime * result + super.hashCode();
        // Guava's varargs Objects.hashCode wraps the single value in an array, so a null id adds
        // 31 rather than 0.
        result = prime * result + Objects.hashCode(virtualCubeId);
        // Arrays.hashCode and Arrays.equals below call each axis's own hashCode and equals,
        // comparing position by position, so axis equality is whatever CPSSingleDimensionAxis
        // defines.
        result = prime * result + Arrays.hashCode(singleDimensionAxes);
        result = prime * result + Objects.hashCode(queryOptions);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Fast checks
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        // Whatever the base class compares is checked before the query fields, so a difference
        // there makes two queries unequal even with the same cube, axes and options.
        if (!super.equals(obj)) {
            return false;
        }

        CPSCubeQuery k = (CPSCubeQuery) obj;
        return Objects.equal(virtualCubeId, k.virtualCubeId) &&
            Arrays.equals(singleDimensionAxes, k.singleDimensionAxes) &&
            Objects.equal(queryOptions, k.queryOptions);
    }

    @Override
    public String toString() {
        // 25 is only the starting capacity; the builder grows as the axes and options are
        // appended.
        StringBuilder sb = new StringBuilder(25);
        sb.append("CubeQuery [virtualCubeId=");
        sb.append(virtualCubeId);
        sb.append(", singleDimensionAxes=");
        sb.append(Arrays.toString(singleDimensionAxes));
        sb.append(", queryOptions=");
        sb.append(queryOptions);
        sb.append(super.toString());
        sb.append("]");
        return sb.toString();
    }
}
