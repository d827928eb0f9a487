/*
 * Named category that hierarchies belong to, keyed by the NameItem id and carrying a dimension
 * type code. Its read-only flag is fixed: isReadOnly always returns false and setReadOnly discards
 * its argument.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * Class representing a category of hierarchies.
 */
public class HierarchyCategory extends NameItem implements Serializable, Archivable {

    private static final long serialVersionUID = -2955141070442879658L;

    private Dimension.DimensionType categoryCode;

    public HierarchyCategory() {
        super(ObjectType.HierarchyCategory);
    }
    
    public HierarchyCategory(final String categoryName) {
        // Passes 0 as the id together with the name, so the key stays 0 until setCategoryKey is
        // called.
        super(ObjectType.HierarchyCategory, 0, categoryName);
    }

    @Deprecated
    public boolean isReadOnly() {
        return false;
    }

    @Deprecated
    public void setReadOnly(boolean readOnly) {
    }
    
    /**
     * @return the categoryCode
     */
    public Dimension.DimensionType getCategoryCode() {
        return categoryCode;
    }

    /**
     * @param categoryCode the categoryCode to set
     */
    public void setCategoryCode(final Dimension.DimensionType categoryCode) {
        this.categoryCode = categoryCode;
    }

    public int getCategoryKey() {
        // The category key is the NameItem id; HierarchyDetail passes this key with
        // ObjectType.HierarchyCategory when it records a dependency.
        return super.getId();
    }

    /**
     * @param categoryKey the categoryKey to set
     */
    public void setCategoryKey(int categoryKey) {
        super.setId(categoryKey);
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    @Override
    public List<ArchDep> getDependencies(ArchDepResources resources) {
        // Returns null instead of a list, so this category reports no archive dependencies and
        // callers need a null check before iterating the result.
        return null;
    }
}
