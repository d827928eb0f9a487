/*
 * Groups one Hierarchy with the filtered line items taken from it, and keeps the hierarchy's key
 * alongside. setHierarchy copies the key from a non-null hierarchy; a null hierarchy leaves the
 * earlier key in place.
 */
package com.ralnoro.stress.config.bean;

import java.util.List;

public class FilterHierarchyDetail {

    int hierarchyKey;

    Hierarchy hierarchy;

    List<FilterHierarchyLineItem> lineItems;

    public int getHierarchyKey() {
        return hierarchyKey;
    }

    public void setHierarchyKey(int hierarchyKey) {
        this.hierarchyKey = hierarchyKey;
    }

    public Hierarchy getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
        if(hierarchy != null) {
            this.hierarchyKey = hierarchy.getHierarchyKey();
        }
    }

    public List<FilterHierarchyLineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<FilterHierarchyLineItem> lineItems) {
        this.lineItems = lineItems;
    }

}
