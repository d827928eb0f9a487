/*
 * Pairs a Hierarchy with the line items that make it up and keeps the hierarchy key in step with
 * it. As an archivable unit, its getDependencies reports the category and owning dimension of a
 * hierarchy that has no taxonomy package owners. Equality and hashing cover the hierarchy, its key
 * and the full ordered list of line items. toString gives only the key and the hierarchy name.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class HierarchyDetail implements Serializable, Archivable {

    private static final long serialVersionUID = -5107812281087224066L;

    int hierarchyKey;

    Hierarchy hierarchy;

    List<HierarchyLineItem> lineItems;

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
        // The key is copied only from a non-null hierarchy; passing null clears the hierarchy but
        // keeps the earlier key, which equals still compares.
        this.hierarchy = hierarchy;
        if(hierarchy != null) {
            hierarchyKey = hierarchy.getHierarchyKey();
        }
    }

    public List<HierarchyLineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<HierarchyLineItem> lineItems) {
        // The list is stored as given, not copied, so changes to the caller's list also change
        // this detail's equality and hash.
        this.lineItems = lineItems;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Delegates to Hierarchy.hashCode and List.hashCode, so the result depends on the hash of
        // every line item and on their order.
        result = prime * result + ((hierarchy == null) ? 0 : hierarchy.hashCode());
        result = prime * result + hierarchyKey;
        result = prime * result + ((lineItems == null) ? 0 : lineItems.hashCode());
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
        HierarchyDetail other = (HierarchyDetail) obj;
        if (hierarchy == null) {
            if (other.hierarchy != null)
                return false;
        } else if (!hierarchy.equals(other.hierarchy))
            return false;
        if (hierarchyKey != other.hierarchyKey)
            return false;
        if (lineItems == null) {
            if (other.lineItems != null)
                return false;
        } else if (!lineItems.equals(other.lineItems))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Uses "NULL" when no hierarchy is set, for example "HierarchyDetail : key = 7 name =
        // NULL".
        String name = (hierarchy==null) ? "NULL" : hierarchy.getHierarchyName();
        return getClass().getSimpleName() + " : key = " + hierarchyKey + " name = " + name;
    }

    @Override
    @JsonIgnore
    public List<ArchDep> getDependencies(final ArchDepResources resources) {
        // A new list is built on each call, so callers may change it freely.
        final List<ArchDep> dependencies = new ArrayList<ArchDep>();
        // Remove dependencies on taxonomy hierarchies
        if (this.hierarchy!=null && this.hierarchy.getTaxonomyPackageOwners().isEmpty()) {
            ArchUtils.addDependency(dependencies, ObjRelationship.OBJECT_CATEGORY, ObjectType.HierarchyCategory, hierarchy.getCategoryKey());
            ArchUtils.addDependency(dependencies, ObjRelationship.OWNING_DIMENSION, ObjectType.Dimension, hierarchy.getDimensionKey());
        }
        return dependencies;
    }


}
