/*
 * Holds the attributes of one dimension member (liKey, contra, aggregation type, display format,
 * formula and formula code, time period, legal entity and country codes, workgroups and level
 * data) on top of the id and name kept by NameItem. Instances are filled through the constructor
 * or setters and read back through getters. getFormat and getLevelNames return fallbacks instead
 * of null. equals and hashCode read the raw fields, so those fallbacks do not make a null field
 * equal to a set one. HierarchyLineItem extends this class and adds the member's place within one
 * hierarchy.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Represents a single member of a dimension, optionally placed in a hierarchy.
 */
@JsonIgnoreProperties({"lastModified", "createdByUser", "createdTime", "updatedByUser", "updatedTime",
    "createdTimestamp", "updatedTimestamp", "key", "objectType", "messages",
    "cpsMemberId", "cpsMemberCode", "taxonomyPackageOwners", "description"})
public class DimensionMember extends NameItem {
    
    // Returned by getFormat whenever the format field is null or empty; equals and hashCode still
    // see the raw field.
    private static final String DEFAULT_FORMAT = "1.2";

    // Neither constructor sets this, so it stays 0 until setDimensionKey is called; equals
    // compares it but hashCode leaves it out.
    private int dimensionKey;

    private String liKey;
    private int contra = 0;
    // The no-argument constructor keeps Aggregate here; the full constructor overwrites it with
    // whatever value it is given.
    private HierarchyLineItem.AggregationType aggregationType = HierarchyLineItem.AggregationType.Aggregate;
    private String format;
    private String formula;
    private int formula_cd = 0;
    private String timePeriodId;
    // Not created lazily, so getWorkgroupNames can return null; equals ignores the order of its
    // elements.
    private Collection<String> workgroupNames;
    private String legalEntityIdentifier;
    private String countryCode;
    private String cpsMemberCode;
    private String cpsMemberId;
    private int levelNum;
    private List<String> levelNames;

    // Only setLeaf changes this value; equals compares it, hashCode does not.
    private int leaf = 1;           // Defaults to leaf member

    public DimensionMember() {
    }
    
    // Sets the six given member fields and passes name to NameItem through setName; dimensionKey,
    // levelNum, leaf and the other fields keep their defaults.
    public DimensionMember(final String liKey, final int contra, final HierarchyLineItem.AggregationType aggregationType,
        final String format, final String formula, final int formula_cd, final String name) {
        this.liKey = liKey;
        this.contra = contra;
        this.aggregationType = aggregationType;
        this.format = format;
        this.formula = formula;
        this.formula_cd = formula_cd;
        // set name
        setName(name);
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
    
    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(final String liKey) {
        this.liKey = liKey;
    }

    public int getContra() {
        return contra;
    }

    public void setContra(final int contra) {
        this.contra = contra;
    }
    
    public HierarchyLineItem.AggregationType getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(final HierarchyLineItem.AggregationType aggregationType) {
        this.aggregationType = aggregationType;
    }

    // Example: a format of null or "" yields "1.2", while "0.0" is returned unchanged; a blank
    // string such as " " has length 1 and is returned as is.
    public String getFormat() {
        // Provide a default value when no format is set
        return this.format != null && this.format.length() != 0 
            ? this.format  
            : DEFAULT_FORMAT;
    }
    
    public void setFormat(final String format) {
        this.format = format;
    }

    public String getFormula() {
        return this.formula;
    }

    public void setFormula(final String formula) {
        this.formula = formula;
    }
    
    public int getFormulaCode() {
        return this.formula_cd;
    }

    public void setFormulaCode(final int formulaCode) {
        this.formula_cd = formulaCode;
    }

    public String getTimePeriodId() {
        return timePeriodId;
    }

    public void setTimePeriodId(String timePeriodId) {
        this.timePeriodId = timePeriodId;
    }
    /**
     * @param legalEntityIdentifier the legalEntityIdentifier to set
     */
    public void setLegalEntityIdentifier(String legalEntityIdentifier) {
        this.legalEntityIdentifier = legalEntityIdentifier;
    }

    /**
     * @return the legalEntityIdentifier
     */
    public String getLegalEntityIdentifier() {
        return legalEntityIdentifier;
    }


    public Collection<String> getWorkgroupNames() {
        return workgroupNames;
    }


    public void setWorkgroupNames(Collection<String> workgroupNames) {
        this.workgroupNames = workgroupNames;
    }

   public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCPSMemberId(String cpsMemberId) {
        this.cpsMemberId = cpsMemberId;
    }
    
    @JsonIgnore
    public String getCPSMemberId() {
        return cpsMemberId;
    }

    public void setCPSMemberCode(String cpsMemberCode) {
        this.cpsMemberCode = cpsMemberCode;
    }

    @JsonIgnore
    public String getCPSMemberCode() {
        return cpsMemberCode;
    }


    public int getLevelNum() {
        return levelNum;
    }

    public void setLevelNum(int levelNum) {
        this.levelNum = levelNum;
    }

    public void setLeaf(final int leaf) {
        this.leaf = leaf;
    }

    public int getLeaf() {
        return this.leaf;
    }

    
    // Creates and stores an empty list on the first call when the field is null, so callers can
    // add to the result directly; the list returned is the stored one, not a copy.
    public List<String> getLevelNames() {
        if (this.levelNames==null) {
            this.levelNames = new ArrayList<String>();
        }
        return this.levelNames;
    }

    
    public void setLevelNames(List<String> levelNames) {
        // Replaces a null argument with a new empty list, so after this setter the field is never
        // null; a non-null list is stored as given, so later changes made by the caller show here.
        if (levelNames==null) {
            levelNames = new ArrayList<String>();
        }
        this.levelNames = levelNames;
    }

    
    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the NameItem hash with the compared fields in a multiply-by-31 chain, hashing
        // aggregationType through its numeric code. dimensionKey, workgroupNames, levelNames and
        // leaf are left out; every hashed field is also checked in equals, so equal members get
        // equal hashes.
        int result = super.hashCode();
        result = prime * result + aggregationType.getCode();
        result = prime * result + contra;
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((formula == null) ? 0 : formula.hashCode());
        result = prime * result + formula_cd;
        result = prime * result + ((liKey == null) ? 0 : liKey.hashCode());
        result = prime * result + ((timePeriodId == null) ? 0 : timePeriodId.hashCode());
        result = prime * result + ((legalEntityIdentifier == null) ? 0 : legalEntityIdentifier.hashCode());
        result = prime * result + ((countryCode == null) ? 0 : countryCode.hashCode());
        result = prime * result + levelNum;
        return result;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        // The cast below runs only after NameItem.equals has returned true; from there on each
        // field is compared and the first mismatch returns false.
        if (!super.equals(obj)) {
            return false;
        }
        DimensionMember other = (DimensionMember) obj;
        if (format == null) {
            if (other.format != null)
                return false;
        } else if (!format.equals(other.format))
            return false;
        if (formula == null) {
            if (other.formula != null)
                return false;
        } else if (!formula.equals(other.formula))
            return false;
        if (formula_cd != other.formula_cd)
            return false;
        if (liKey == null) {
            if (other.liKey != null)
                return false;
        } else if (!liKey.equals(other.liKey))
            return false;
        if (timePeriodId == null) {
            if (other.timePeriodId != null)
                return false;
        } else if (!timePeriodId.equals(other.timePeriodId))
            return false;
        if (legalEntityIdentifier == null) {
            if (other.legalEntityIdentifier != null)
                return false;
        } else if (!legalEntityIdentifier.equals(other.legalEntityIdentifier))
            return false;
        if (countryCode == null) {
            if (other.countryCode != null)
                return false;
        } else if (!countryCode.equals(other.countryCode))
            return false;
        if (levelNum != other.levelNum)
            return false;
        if (dimensionKey != other.dimensionKey)
            return false;
        if (contra != other.contra)
            return false;
        // Enum constants are singletons, so == compares aggregation types by value.
        if (aggregationType != other.aggregationType)
            return false;

        // Compared as a set of names: same size and containsAll, so order is ignored. If only the
        // other side is null, the members are not equal.
        if (workgroupNames == null) {
            // Example: ["a","b"] and ["b","a"] match because both have size 2 and the first
            // contains every element of the second.
            if (other.workgroupNames != null) {
                return false;
            }
        } else {
            // Order does not matter.
            if (other.workgroupNames == null || workgroupNames.size() != 
                other.workgroupNames.size() || !workgroupNames.containsAll(other.workgroupNames)) {
                return false;
            }
        }

        // Compared with List.equals, so order matters here, unlike workgroupNames. A null field
        // and an empty list count as different, so calling getLevelNames on only one side can
        // change the outcome.
        if (levelNames==null) {
            if (other.levelNames!=null) {
                return false;
            }
        } else {
            if (!this.levelNames.equals(other.levelNames)) {
                return false;
            }
        }
        if (leaf != other.leaf) {
            return false;
        }
        // Reached only when the NameItem part and every field above match.
        return true;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
    
}
