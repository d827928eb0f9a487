/*
 * Places a dimension member inside one hierarchy by adding the hierarchy key, an ordering number
 * and the parent's liKey. It also defines AggregationType, whose constants carry the numeric codes
 * 0 to 4 used as DB values. Its CPS member id and code accessors read and write fields of this
 * class in place of the DimensionMember ones. Equality requires the exact same class and the
 * DimensionMember checks, then compares hierarchy key, parent liKey and liOrder.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The HierarchyLineItem class extends the DimensionMember class and defines the attributes of a single
 * line item in a specific hierarchy definition. 
 */
public class HierarchyLineItem extends DimensionMember implements Serializable {
    
    private static final long serialVersionUID = 3074838437501534972L;

    public enum AggregationType implements EnumWithCode<AggregationType, Integer> {
        /** Defines items from which no aggregation happens. */
        None(0),

        /** Defines items that aggregate other line items. */
        Aggregate(1),

        /** Defines a dimension member for use as a leaf node. */
        LeafNode(2),

        /** Defines a dimension member for use as a read-only leaf node. */
        LeafNodeReadOnly(3),

        /** Defines balance items. */
        Balance(4);

        private final int dbValue; 
        
        private AggregationType(final int dbValue) {
            this.dbValue = dbValue;
        }

        public static boolean isLeafNode(final AggregationType aggType) {
            // True only for LeafNode and LeafNodeReadOnly; null and the other three constants give
            // false.
            return aggType == AggregationType.LeafNode || aggType == AggregationType.LeafNodeReadOnly;
        }

        /**
         * @param dbValue DB value
         * @return true if the specified value lies between 0 and 4, else false 
         */
        public static boolean isValid(int dbValue) {
            // Accepts 0..4, the same codes that valueOfCode can
            // resolve.
            return dbValue >= 0 && dbValue <= 4;
        }
        
        @Override
        public Integer getCode() {
            return this.dbValue;
        }

        public static AggregationType valueOfCode(final int code) {
            // Takes a primitive int, so a caller holding an Integer has it unboxed, and a null
            // Integer cannot be passed.
            return Utils.valueOfCode(code, AggregationType.values(), null);
        }

    } // end Enum

    /**
     * Separate from DimensionMember's dimensionKey; the full constructor or setHierarchyKey sets
     * it, and both equals and hashCode use it.
     */
    private int hierarchyKey;
    private int liOrder;
    private String parentLiKey;
    /**
     * These fields hide DimensionMember's private fields of the same names; the overriding
     * accessors below use only these, so the DimensionMember copies stay null for line items.
     */
    private String cpsMemberCode;
    private String cpsMemberId;

    public HierarchyLineItem() {
    }
    
    public HierarchyLineItem(final int hierarchyKey, final String li, final int liOrder,
        final int contra, final AggregationType aggregationType, final String format,
        final String formula, final int formula_cd, final String memberName, int levelNum, final String parentLiKey) {
        // Passes the shared member fields up to DimensionMember, then sets the hierarchy fields;
        // levelNum goes through setLevelNum because that field is private to DimensionMember.
        super(li, contra, aggregationType, format, formula, formula_cd, memberName);
        this.hierarchyKey = hierarchyKey;
        this.liOrder = liOrder;
        setLevelNum(levelNum);
        this.parentLiKey = parentLiKey;
    }

    public int getHierarchyKey() {
        return hierarchyKey;
    }

    public void setHierarchyKey(int hierarchyKey) {
        this.hierarchyKey = hierarchyKey;
    }

    public int getLiOrder() {
        return this.liOrder;
    }

    public void setLiOrder(final int liOrder) {
        this.liOrder = liOrder;
    }

    @Deprecated
    public String getMemberName() {
        // Kept as an alias for the NameItem name, so getMemberName and getName return the same
        // value.
        return super.getName();
    }

    @Deprecated
    public void setMemberName(final String newName) {
        super.setName(newName);
    }

    public String getParentLiKey() {
        return parentLiKey;
    }

    public void setParentLiKey(final String parentLiKey) {
        this.parentLiKey = parentLiKey;
    }

    @Override
    public void setCPSMemberId(final String cpsMemberId) {
        this.cpsMemberId = cpsMemberId;
    }
    
    @Override
    @JsonIgnore
    public String getCPSMemberId() {
        return cpsMemberId;
    }

    @Override
    public void setCPSMemberCode(final String cpsMemberCode) {
        this.cpsMemberCode = cpsMemberCode;
    }

    @Override
    @JsonIgnore
    public String getCPSMemberCode() {
        return cpsMemberCode;
    }

    @Override
    public int hashCode() {
        // Uses the DimensionMember hash as the multiplier instead of a fixed prime. Example: a
        // super hash of 5 with hierarchyKey 2, a null parentLiKey and liOrder 3 gives 5*1+2 = 7,
        // then 5*7+0 = 35, then 5*35+3 = 178.
        final int prime = super.hashCode();
        int result = 1;
        result = prime * result + hierarchyKey;
        result = prime * result + ((parentLiKey == null) ? 0 : parentLiKey.hashCode());
        result = prime * result + liOrder;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of this check, a FilterHierarchyLineItem never equals a plain HierarchyLineItem
        // with the same values.
        if (getClass() != obj.getClass())
            return false;
        // super.equals applies the DimensionMember checks, including leaf, level names and
        // workgroups; the checks that follow add the hierarchy fields.
        if (!super.equals(obj))
            return false;
        HierarchyLineItem other = (HierarchyLineItem) obj;
        if (hierarchyKey != other.hierarchyKey)
            return false;
        if (parentLiKey == null) {
            if (other.parentLiKey != null)
                return false;
        } else if (!parentLiKey.equals(other.parentLiKey))
            return false;
        if (liOrder != other.liOrder)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

}
