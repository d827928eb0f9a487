/*
 * Groups three lists of hierarchy mapping beans into one serializable value whose equality and
 * hash follow the lists themselves. The fields are package-private, so code in the same package
 * can read or replace them without the setters, which store the passed list itself rather than a
 * copy.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.List;

public class HierarchyMaps implements Serializable {

    /**
     * Fixed version number for Java serialization; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 8276057023524263601L;

    List<HierarchyMapping> hierarchyMapPairs;
    List<HierarchyItemMap> hierarchyItemMaps;
    List<HierarchyDetail> hierarchyMapInfos;

    public List<HierarchyMapping> getHierarchyMapPairs() {
        return hierarchyMapPairs;
    }

    public void setHierarchyMapPairs(List<HierarchyMapping> hierarchyMapPairs) {
        this.hierarchyMapPairs = hierarchyMapPairs;
    }

    public List<HierarchyItemMap> getHierarchyItemMaps() {
        return hierarchyItemMaps;
    }

    public void setHierarchyItemMaps(List<HierarchyItemMap> hierarchyItemMaps) {
        this.hierarchyItemMaps = hierarchyItemMaps;
    }

    public List<HierarchyDetail> getHierarchyMapInfos() {
        return hierarchyMapInfos;
    }

    public void setHierarchyMapInfos(List<HierarchyDetail> hierarchyMapInfos) {
        this.hierarchyMapInfos = hierarchyMapInfos;
    }

    /**
     * Each list contributes its List.hashCode, which depends on element order. A null list
     * contributes 0 while an empty list contributes 1, so null and empty stay distinct, matching
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
            prime * result + ((hierarchyItemMaps == null) ? 0 : hierarchyItemMaps.hashCode());
        result =
            prime * result + ((hierarchyMapInfos == null) ? 0 : hierarchyMapInfos.hashCode());
        result =
            prime * result + ((hierarchyMapPairs == null) ? 0 : hierarchyMapPairs.hashCode());
        return result;
    }

    /**
     * Lists are compared with List.equals, element by element in order, so the same mappings in a
     * different order make two instances unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HierarchyMaps other = (HierarchyMaps) obj;
        if (hierarchyItemMaps == null) {
            if (other.hierarchyItemMaps != null) return false;
        }
        else if (!hierarchyItemMaps.equals(other.hierarchyItemMaps)) return false;
        if (hierarchyMapInfos == null) {
            if (other.hierarchyMapInfos != null) return false;
        }
        else if (!hierarchyMapInfos.equals(other.hierarchyMapInfos)) return false;
        if (hierarchyMapPairs == null) {
            if (other.hierarchyMapPairs != null) return false;
        }
        else if (!hierarchyMapPairs.equals(other.hierarchyMapPairs)) return false;
        return true;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
