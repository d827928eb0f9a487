/*
 * Describes one line item of a hierarchy: its key, position, parent, level and member name, how it
 * aggregates, its display format and formula, and optional period, workgroup and legal entity
 * data. The nested AggregationType enum maps the integer aggregation codes 0 to 3 to constants,
 * while the bean itself stores the raw integer. Several getters supply defaults instead of null:
 * getFormat falls back to "1.2" and getLevelNames creates its list on first use. equals and
 * hashCode cover fourteen fields but leave out id, levelNames and workgroupNames, so two items
 * with different ids can be equal.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class HierarchyLineItem implements Serializable {
    
    private static final long serialVersionUID = 3074838437501534972L;
    /**
     * getFormat returns this in place of a null or empty format; the raw field itself keeps null
     * or empty.
     */
    private static final String DEFAULT_FORMAT = "1.2";

    /**
     * Not part of equals or hashCode, so it can change without altering an item's identity in
     * hash-based collections.
     */
    private int id;
    private String liKey;
    private int hierarchyKey;
    private int liOrder;
    /**
     * These codes are what the aggregation field stores. Convert with valueOfCode, which hands
     * every constant and a null fallback to Utils.valueOfCode.
     */
    public static enum AggregationType implements EnumWithCode<AggregationType, Integer> {
        None(0),
        Aggregate(1),
        LeafNode(2),
        LeafNodeReadOnly(3);
        
        private final int dbValue;
        
        private AggregationType(int dbValue){
            this.dbValue = dbValue;
        }
        
        /**
         * Both leaf kinds count, so codes 2 and 3 return true and 0 or 1 return false.
         */
        public static boolean isLeafNode(int dbValue) {
            return (dbValue == LeafNode.dbValue || dbValue == LeafNodeReadOnly.dbValue);
        }
        
        /**
         * Range check against the highest code, 3. Adding a constant with a larger code needs this
         * bound raised as well.
         */
        public static boolean isValid(int dbValue) {
            return dbValue >= 0 && dbValue <= 3;
        }
        
        @Override
        public Integer getCode() {
            return dbValue;
        }
        
        public static AggregationType valueOfCode(Integer code) {
            return Utils.valueOfCode(code, AggregationType.values(), null);
        }
        
    }
    
    /**
     * These defaults apply when the no-argument constructor is used: aggregation starts at 1, the
     * code of AggregationType.Aggregate, and leaf starts at 1. The long constructor overwrites
     * contra and aggregation but leaves leaf, id, timePeriodId, workgroupNames and
     * legalEntityIdentifier as they start.
     */
    private int contra = 0;
    private int aggregation = 1;
    private String format;
    private String formula;
    private int formula_cd = 0;
    @Deprecated
    private List<String> levelNames;
    private String memberName;
    private int levelNum;
    private String parentLiKey;
    private int leaf = 1;
    private String timePeriodId;
    private Collection<String> workgroupNames;
    private String legalEntityIdentifier;

    public HierarchyLineItem() {
    }

    public HierarchyLineItem(int hierarchyKey, String liKey, int liOrder, int contra, int aggregation, String format, String formula, int formula_cd, String memberName, int levelNum, String parentLiKey) {
        this.hierarchyKey = hierarchyKey;
        this.liKey = liKey;
        this.liOrder = liOrder;
        this.contra = contra;
        this.aggregation = aggregation;
        this.format = format;
        this.formula = formula;
        this.formula_cd = formula_cd;
        this.memberName = memberName;
        this.levelNum = levelNum;
        this.parentLiKey = parentLiKey;
    }

    public int getContra() {
        return contra;
    }

    public void setContra(int contra) {
        this.contra = contra;
    }

    public int getAggregation() {
        return aggregation;
    }

    public void setAggregation(int aggregation) {
        this.aggregation = aggregation;
    }

    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }

    public int getHierarchyKey() {
        return hierarchyKey;
    }

    public void setHierarchyKey(int hierarchyKey) {
        this.hierarchyKey = hierarchyKey;
    }

    public int getLiOrder() {
        return liOrder;
    }

    public void setLiOrder(int liOrder) {
        this.liOrder = liOrder;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getLevelNum() {
        return levelNum;
    }

    public void setLevelNum(int levelNum) {
        this.levelNum = levelNum;
    }

    public String getParentLiKey() {
        return parentLiKey;
    }

    public void setParentLiKey(String parentLiKey) {
        this.parentLiKey = parentLiKey;
    }

    /**
     * Creates and keeps an empty list on the first call, so callers can add names to the returned
     * list and later calls see them.
     */
    public List<String> getLevelNames() {
        if (this.levelNames == null) {
            this.levelNames = new ArrayList<String>();
        }

        return levelNames;
    }

    public void setLevelNames(List<String> levelNames) {
        // A null argument is replaced by a fresh empty list, so getLevelNames never has to return
        // null after a set.
        if (levelNames == null) {
            levelNames = new ArrayList<String>();
        }
        this.levelNames = levelNames;
    }

    public String getFormat() {
        // Null and empty both yield "1.2", but equals and hashCode read the raw field. Items whose
        // format is null and "" therefore report the same format yet compare unequal.
        return (this.format == null || this.format.length() == 0 ? DEFAULT_FORMAT : this.format);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * The bean property is named formulaCode after this getter, not formula_cd, so JSON mapping
     * uses formulaCode.
     */
    public int getFormulaCode() {
        return formula_cd;
    }

    public void setFormulaCode(int formula_cd) {
        this.formula_cd = formula_cd;
    }

    public int getLeaf() {
        return leaf;
    }

    public void setLeaf(int leaf) {
        this.leaf = leaf;
    }

    public String getTimePeriodId() {
        return timePeriodId;
    }

    public void setTimePeriodId(String timePeriodId) {
        this.timePeriodId = timePeriodId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * An identifier for unique legal entities in any hierarchy.
     */
    public void setLegalEntityIdentifier(String legalEntityIdentifier) {
        this.legalEntityIdentifier = legalEntityIdentifier;
    }

    /**
     * An identifier for unique legal entities in any hierarchy.
     */
    public String getLegalEntityIdentifier() {
        return legalEntityIdentifier;
    }

    /**
     * Uses exactly the fields compared in equals, in a fixed order, so equal items share a hash.
     * id, levelNames and workgroupNames change neither result.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + aggregation;
        result = prime * result + contra;
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((formula == null) ? 0 : formula.hashCode());
        result = prime * result + formula_cd;
        result = prime * result + hierarchyKey;
        result = prime * result + leaf;
        result = prime * result + ((memberName == null) ? 0 : memberName.hashCode());
        result = prime * result + ((parentLiKey == null) ? 0 : parentLiKey.hashCode());
        result = prime * result + levelNum;
        result = prime * result + ((liKey == null) ? 0 : liKey.hashCode());
        result = prime * result + liOrder;
        result = prime * result + ((timePeriodId == null) ? 0 : timePeriodId.hashCode());
        result = prime * result + ((legalEntityIdentifier == null) ? 0 : legalEntityIdentifier.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes keeps a subclass instance from ever equaling a plain one.
        if (getClass() != obj.getClass()) return false;

        HierarchyLineItem other = (HierarchyLineItem) obj;
        if (aggregation != other.aggregation) return false;
        if (contra != other.contra) return false;
        if (format == null) {
            if (other.format != null) return false;
        }
        else if (!format.equals(other.format)) return false;
        if (formula == null) {
            if (other.formula != null) return false;
        }
        else if (!formula.equals(other.formula)) return false;
        if (formula_cd != other.formula_cd) return false;
        if (hierarchyKey != other.hierarchyKey) return false;
        if (leaf != other.leaf) return false;
        if (memberName == null) {
            if (other.memberName != null) return false;
        }
        else if (!memberName.equals(other.memberName)) return false;
        if (levelNum != other.levelNum) return false;
        if (parentLiKey == null) {
            if (other.parentLiKey != null) return false;
        }
        else if (!parentLiKey.equals(other.parentLiKey)) return false;
        if (liKey == null) {
            if (other.liKey != null) return false;
        }
        else if (!liKey.equals(other.liKey)) return false;
        if (liOrder != other.liOrder) return false;
        if (timePeriodId == null) {
            if (other.timePeriodId != null) return false;
        }
        else if (!timePeriodId.equals(other.timePeriodId)) return false;
        if (legalEntityIdentifier == null) {
            if (other.legalEntityIdentifier != null) return false;
        }
        else if (!legalEntityIdentifier.equals(other.legalEntityIdentifier)) return false;
        
        return true;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
    
    /**
     * Returns id like getId does, but JsonIgnore keeps this second accessor from adding a key
     * property to JSON output.
     */
    @JsonIgnore
    public int getKey() {
        return id;
    }

    /**
     * Returned and stored as given, with no null default, unlike levelNames.
     */
    public Collection<String> getWorkgroupNames() {
        return workgroupNames;
    }

    public void setWorkgroupNames(Collection<String> workgroupNames) {
        this.workgroupNames = workgroupNames;
    }
    
    }
