/*
 * A cube axis value that Jackson builds through the annotated constructor, ignoring unknown JSON
 * properties. It holds a dimension id, a hierarchy id, arrays of included and excluded member ids,
 * and the inherited version. Its equals and hashCode first defer to the parent's version check and
 * then compare the fields, with arrays compared element by element. The constructor stores the
 * arrays as given and the getters return those same arrays, so changing their contents later
 * changes equality, hash and ETag.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSVersionRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents one axis of a cube.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSSingleDimensionAxis extends CPSVersionRepresentation { 

    /**
     * Media type version for {@link CPSSingleDimensionAxis}.
     */
    public static final int MEDIA_TYPE_VERSION = 1;

    private String dimensionId;
    private String hierarchyId;
    private String[] memberIds;
    private String[] excludedMemberIds;
    
    /**
     * JSON constructor
     * 
     * @param dimensionId
     * @param hierarchyId
     * @param memberIds
     * @param excludedMemberIds
     * @param version
     */
    @JsonCreator
    public CPSSingleDimensionAxis(
            @JsonProperty("dimensionId") String dimensionId,
            @JsonProperty("hierarchyId") String hierarchyId,
            @JsonProperty("memberIds") String[] memberIds,
            @JsonProperty("excludedMemberIds") String[] excludedMemberIds,
            @JsonProperty("version") int version) {
        this.dimensionId = dimensionId;
        this.hierarchyId = hierarchyId;
        this.memberIds = memberIds;
        this.excludedMemberIds = excludedMemberIds;
        // The inherited protected field is assigned directly because the parent declares no
        // constructor that takes a version.
        this.version = version;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public String getHierarchyId() {
        return hierarchyId;
    }

    public String[] getMemberIds() {
        return memberIds;
    }

    public String[] getExcludedMemberIds() {
        return excludedMemberIds;
    }
    

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 17;
        // Folding in super.hashCode() makes the version part of the hash, and so part of the ETag
        // built from it.
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(dimensionId);
        result = prime * result + Objects.hashCode(hierarchyId);
        // Arrays.hashCode hashes the contents, and a null array hashes to 0.
        result = prime * result + Arrays.hashCode(memberIds);
        result = prime * result + Arrays.hashCode(excludedMemberIds);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The exact class is required, so a subclass instance never equals this class.
        if (obj.getClass() != getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        CPSSingleDimensionAxis other = (CPSSingleDimensionAxis) obj;
        // Objects.equal is null-safe, and Arrays.equals treats two null arrays as equal.
        return Objects.equal(dimensionId, other.dimensionId)
                && Objects.equal(hierarchyId, other.hierarchyId)
                && Arrays.equals(memberIds, other.memberIds)
                && Arrays.equals(excludedMemberIds, other.excludedMemberIds);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(150);

        sb.append("SingleDimensionAxis [dimensionId=")
                .append(dimensionId);
        sb.append(", hierarchyId=").append(hierarchyId);
        sb.append(", memberIds=").append(Arrays.toString(memberIds));
        sb.append(", excludedMemberIds=").append(Arrays.toString(excludedMemberIds));

        // The parent supplies ", version=N", so it must come before the closing bracket.
        sb.append(super.toString());
        sb.append("]");

        return sb.toString();
    }
}
