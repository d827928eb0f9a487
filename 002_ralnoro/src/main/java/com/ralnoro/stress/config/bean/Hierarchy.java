/*
 * Describes one hierarchy of a dimension. Its key and name live in the NameItem id and name, and
 * the class adds category, owning dimension, version, default flag, level names and a set of
 * taxonomy package owners. Level names are handled through the ILevel add and clear calls on a
 * list created with the object. The owner set is created when it is first read. Equality covers
 * the NameItem part, the dimension name and the category, and clone copies the object through
 * super.clone.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.ILevel;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The <em>Hierarchy</em> class represents a single hierarchy of a dimension.
 * <p>
 * Hierarchies contain a set of line items that reference the level members of the associated dimension.
 */
public class Hierarchy extends NameItem implements Serializable, Cloneable, ILevel {
    
    private static final long serialVersionUID = -5599686927151588790L;

    /**
     * Defines the type of hierarchy.
     */
    private Dimension.DimensionType code;

    /**
     * Flag indicating if a hierarchy should display subtotals on the reports.  
     */
    public enum HierarchySubtotalCode implements EnumWithCode<HierarchySubtotalCode, Integer> {

        NO_SUBTOTALS(0), // Should not display subtotals     
        YES_SUBTOTALS(1); // Should display subtotals

        // DB value
        private final int code;
        
        private HierarchySubtotalCode(final int code) {
            this.code = code;
        }

        @Override
        public Integer getCode() {
            return this.code;
        }

        /**
         * Looks up the constant by its stored code with YES_SUBTOTALS as the last argument to
         * Utils.valueOfCode, where AggregationType.valueOfCode passes null.
         */
        public static HierarchySubtotalCode valueOfCode(final Integer code) {
            return Utils.valueOfCode(code, HierarchySubtotalCode.values(), YES_SUBTOTALS);
        }

    } // end Enum

    private int categoryKey;

    private String categoryName;

    private String cpsHierarchyCode;

    private String cpsHierarchyId;

    private String cpsDimensionCode;

    private String cpsDimensionId;

    /**
     * Created with the object and never replaced, since there is no setter, so getLevelNames never
     * returns null; addLevelName and clearLevelNames work on this same list.
     */
    private List<String> levelNames = new ArrayList<String>();

    /**
     * Left null until getTaxonomyPackageOwners runs or the setter is called; as a set it keeps
     * each owner name once.
     */
    private Set<String> taxPackOwners;
    
    // The dimension that this hierarchy is associated with.
    private int dimensionKey;
    private String dimensionName;

    private String version;

    private boolean defaultHierarchy;

    /**
     * Passes ObjectType.Hierarchy to NameItem and leaves the dimension type code null until
     * setCode is called.
     */
    public Hierarchy() {
        super(ObjectType.Hierarchy);
        setCode(null);
    }

    public int getHierarchyKey() {
        // The hierarchy key is the NameItem id, so setHierarchyKey and setId change the same
        // value.
        return super.getId();
    }

    /**
     * @param hierarchyKey the hierarchyKey to set
     */
    public void setHierarchyKey(int hierarchyKey) {
        super.setId(hierarchyKey);
    }

    public void setHierarchyName(final String hierarchyName) {
        super.setName(hierarchyName);
    }

    public String getHierarchyName() {
        return super.getName();
    }

    /**
     * Sets the name of the dimension that this hierarchy serves
     * @param dimensionName
     */
    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }
    
    /**
     * Returns the name of the dimension that this hierarchy serves
     * @return the dimensionName
     */
    public String getDimensionName() {
        // Returns "" instead of null so callers can compare or concatenate without a null check;
        // equals still compares the raw field, so a null name and "" differ.
        return this.dimensionName != null ? this.dimensionName : "";
    }
    
    public void setVersion(final String version) {
        // Trims the input and stores null for blank text: "  v2 " becomes "v2", while "   " or ""
        // becomes null.
        this.version = version != null && !version.trim().isEmpty() ? version.trim() : null;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * @return the categoryKey
     */
    public int getCategoryKey() {
        return this.categoryKey;
    }

    /**
     * @param categoryKey the categoryKey to set
     */
    public void setCategoryKey(int categoryKey) {
        this.categoryKey = categoryKey;
    }

    /**
     * @return the categoryName
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * @param categoryName the categoryName to set
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @JsonIgnore
    public String getCPSHierarchyCode() {
        return this.cpsHierarchyCode;
    }

    public void setCPSHierarchyCode(String cpsHierarchyCode) {
        this.cpsHierarchyCode = cpsHierarchyCode;
    }

    
    @JsonIgnore
    public String getCPSHierarchyId() {
        return this.cpsHierarchyId;
    }

    public void setCPSHierarchyId(String cpsHierarchyId) {
        this.cpsHierarchyId = cpsHierarchyId;
    }
    
    
    @JsonIgnore
    public String getCPSDimensionId() {
        return this.cpsDimensionId;
    }

    public void setCPSDimensionId(String cpsDimensionId) {
        this.cpsDimensionId = cpsDimensionId;
    }

    
    @JsonIgnore
    public String getCPSDimensionCode() {
        return this.cpsDimensionCode;
    }

    public void setCPSDimensionCode(String cpsDimensionCode) {
        this.cpsDimensionCode = cpsDimensionCode;
    }

    
    public List<String> getLevelNames() {
        return this.levelNames;
    }

    
    @Override
    public void addLevelName(String levelName) {
        // Appends without checking for duplicates; the list keeps insertion order.
        this.levelNames.add(levelName);
    }

    
    @Override
    public void clearLevelNames() {
        this.levelNames.clear();
    }
    
    public Dimension.DimensionType getCode() {
        return code;
    }

    public void setCode(final Dimension.DimensionType code) {
        this.code = code;
    }

    public Set<String> getTaxonomyPackageOwners() {
        // Lazily creates an empty HashSet, so this getter never returns null, even after
        // setTaxonomyPackageOwners(null); HierarchyDetail.getDependencies calls isEmpty on the
        // result directly.
        if (this.taxPackOwners==null) {
            this.taxPackOwners = new HashSet<String>();
        }
        return this.taxPackOwners;
    }

    /**
     * Sets the taxonomy package owners.
     * @param taxonomyPackageOwners
     */
    public void setTaxonomyPackageOwners(final Set<String> taxonomyPackageOwners) {
        // Stores the given set itself, so owners added later through addTaxonomyPackageOwner also
        // appear in the caller's set.
        this.taxPackOwners = taxonomyPackageOwners;
    }
    
    public void addTaxonomyPackageOwner(final String taxPackOwner) {
        // Goes through the getter so that a null field is replaced by an empty set before adding.
        getTaxonomyPackageOwners().add(taxPackOwner);
    }
    
    /**
     * @param dimensionKey the dimensionKey to set
     */
    public void setDimensionKey(int dimensionKey) {
        this.dimensionKey = dimensionKey;
    }

    /**
     * @return the dimensionKey
     */
    public int getDimensionKey() {
        return dimensionKey;
    }

    public boolean isDefaultHierarchy() {
        return defaultHierarchy;
    }

    public void setDefaultHierarchy(boolean defaultHierarchy) {
        this.defaultHierarchy = defaultHierarchy;
    }
    
    @JsonIgnore
    public String getDefaultHierarchyFlag() {
        // String form of the default flag, "1" for true and "0" for false; @JsonIgnore keeps it
        // out of JSON, which still carries the boolean from isDefaultHierarchy.
        return defaultHierarchy ? "1" : "0";
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the NameItem hash with categoryKey, categoryName and the name's hash; the name
        // must be non-null here because its hashCode is called directly. dimensionName is compared
        // in equals but left out of the hash.
        int result = super.hashCode();
        result = prime * result + categoryKey;
        result = prime * result + ((categoryName == null) ? 0 : categoryName.hashCode());
        result = prime * result + getName().hashCode();
        return result;
    }

    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a Hierarchy never equals an instance of a
        // subclass.
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        Hierarchy other = (Hierarchy) obj;
        // Objects.equals treats two null dimension names as equal.
        if (!Objects.equals(dimensionName, other.dimensionName))
            return false;
        if (categoryKey != other.categoryKey)
            return false;
        if (categoryName == null) {
            if (other.categoryName != null)
                return false;
        } else if (!categoryName.equals(other.categoryName))
            return false;
        return true;
    }
    
    @Override
    public Hierarchy clone() {
        Hierarchy hier = null;
        try {
            // If super.clone throws CloneNotSupportedException, the stack trace is printed and
            // null is returned, so callers must expect null in that case.
            hier = (Hierarchy) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return hier;
    }
}
