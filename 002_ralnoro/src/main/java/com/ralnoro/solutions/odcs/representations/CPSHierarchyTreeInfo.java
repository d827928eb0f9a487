/*
 * Carries the child ids and parent ids for a hierarchy node as two string arrays, built by Jackson
 * through the annotated constructor. The arrays are stored and returned by reference, and equals,
 * hashCode and toString handle them element by element through java.util.Arrays on top of the base
 * representation's state.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSHierarchyTreeInfo extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.hierarchy.tree.info";
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    private String[] childIds;
    private String[] parentIds;

    /**
     * Missing childIds or parentIds properties arrive as null arrays, and version is stored in the
     * base class's field.
     */
    @JsonCreator
    public CPSHierarchyTreeInfo(@JsonProperty("childIds") String[] childIds,
                        @JsonProperty("parentIds") String[] parentIds,
                        @JsonProperty("version") int version) {
        this.childIds = childIds;
        this.parentIds = parentIds;
        this.version = version;
    }


    /**
     * Returns the stored array itself, so writing into it changes this object's contents and its
     * hash code.
     */
    public String[] getChildIds() {
        return childIds;
    }


    public void setChildIds(String[] childIds) {
        this.childIds = childIds;
    }


    public String[] getParentIds() {
        return parentIds;
    }


    public void setParentIds(String[] parentIds) {
        this.parentIds = parentIds;
    }


    @Override
    public int hashCode() {
        // Uses 31 and seed 1 instead of the 37 and 17 of the sibling classes; Arrays.hashCode
        // hashes by element, so {"a"} gives 31 + 97 = 128, and a null array gives 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        result = prime * result + Arrays.hashCode(childIds);
        result = prime * result + Arrays.hashCode(parentIds);
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        CPSHierarchyTreeInfo other = (CPSHierarchyTreeInfo) obj;
        // Arrays.equals compares length and elements in order, and two null arrays count as equal.
        if (!Arrays.equals(childIds, other.childIds))
            return false;
        if (!Arrays.equals(parentIds, other.parentIds))
            return false;
        return true;
    }


    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array, and the base text follows the parentIds
        // without a separator.
        return "HierarchyTreeInfo [childIds=" + Arrays.toString(childIds) + ", parentIds="
               + Arrays.toString(parentIds) + super.toString() + "]";
    }

}
