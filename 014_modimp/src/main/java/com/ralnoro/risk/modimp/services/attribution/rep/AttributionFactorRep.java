package com.ralnoro.risk.modimp.services.attribution.rep;

import com.ralnoro.risk.modimp.common.Namable;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The Class AttributionFactorRep.
 */
public class AttributionFactorRep implements Namable {

    /** The Constant MEDIA_TYPE. */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.attribution.analysis.item";

    /** The Constant MEDIA_TYPE_JSON. */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /** The Constant API_VERSION. */
    public static final int API_VERSION = 1;
    
    /** The Constant LABEL_MAX_LENGTH. */
    public static final int LABEL_MAX_LENGTH = 32;

    /** The Constant NAME_MAX_LENGTH. */
    public static final int NAME_MAX_LENGTH = 32;

    /** The version. */
    @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
    private Integer version = API_VERSION;

    /** The type. */
    @ApiModelProperty(value = "Type", required = true)
    private AttributionItemType type;

    /** The type name. */
    @ApiModelProperty(value = "Type name", readOnly = true)
    private String  typeName;
    
    /** The name. */
    @ApiModelProperty(value = "Name", required = true)
    private String name;

    /** The label. */
    @ApiModelProperty(value = "Label", required = true)
    private String label;

    /** The group item list (if type = group). */
    @ApiModelProperty(value = "Grouped items (if this item is a group)", required = true)
    private Collection<AttributionFactorRep> groupItems;

    /** The value when returning results. */
    @ApiModelProperty(value = "Value (when returning results)", required = false)
    private BigDecimal value;

    /** the delta value for waterfall graph when returning results. */
    @ApiModelProperty(value = "Delta value for waterfall graph (when returning results)", required = false)
    private BigDecimal delta;

    /** The index in the factor list. */
    @JsonIgnore
    private Integer idx;

    /** The index in the group items. */
    @JsonIgnore
    private Integer groupItemIdx;

    /**
     * Instantiates a new AttributionFactorRep.
     */
    public AttributionFactorRep() {}

    /**
     * Instantiates a new attribution factor rep.
     * @param type the type
     * @param name the name
     */
    public AttributionFactorRep(AttributionItemType type, String name) {
        this.type = type;
        this.name = name;
        // The label starts out equal to the name; setLabel changes only the label afterwards.
        this.label = name;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public AttributionItemType getType() {
        return type;
    }

    /**
     * Sets the type.
     * 
     * @param type the new type
     */
    public void setType(AttributionItemType type) {
        this.type = type;
    }

    /**
     * Gets the type name.
     *
     * @return the type name
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Sets the type name.
     *
     * @param typeName the new type name
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.risk.modimp.common.Namable#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the label.
     * 
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     * 
     * @param label the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets the group items.
     * 
     * @return the group items
     */
    public Collection<AttributionFactorRep> getGroupItems() {
        return groupItems;
    }

    /**
     * Sets the group items.
     * 
     * @param items the new group items
     */
    public void setGroupItems(Collection<AttributionFactorRep> items) {
        this.groupItems = items;
    }

    /**
     * Gets the index in the factor list.
     * 
     * @return the index in the factor list
     */
    public Integer getIdx() {
        return idx;
    }

    /**
     * Sets the index in the factor list.
     * 
     * @param idx the new index in the factor list
     */
    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    /**
     * Gets the group item index.
     * 
     * @return the group item index
     */
    public Integer getGroupItemIdx() {
        return groupItemIdx;
    }

    /**
     * Sets the group item index.
     * 
     * @param groupItemIdx the new group item index
     */
    public void setGroupItemIdx(Integer groupItemIdx) {
        this.groupItemIdx = groupItemIdx;
    }

    /**
     * Gets the value.
     * @return the value
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Sets the value.
     * @param value the new value
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Gets the delta value.
     * @return the delta value
     */
    public BigDecimal getDelta() {
        return delta;
    }

    /**
     * Sets the delta value.
     * @param deltaValue the new delta value
     */
    public void setDelta(BigDecimal deltaValue) {
        this.delta = deltaValue;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Sets the version.
     *
     * @param version the new version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Checks if this factor is of type logic.
     *
     * @return true, if is logic
     */
    @JsonIgnore
    public boolean isLogicFactor() {
        return (isThisType(AttributionItemType.logic));
    }

    /**
     * Checks if this factor is of type portfolio.
     *
     * @return true, if is portfolio
     */
    @JsonIgnore
    public boolean isPortfolioFactor() {
        return (isThisType(AttributionItemType.portfolio));
    }

    /**
     * Checks if this factor is of type computedMethod.
     * @return true, if is computedMethod factor
     */
    @JsonIgnore
    public boolean isComputedMethodFactor() {
        return isThisType(AttributionItemType.computedMethod);
    }

    /**
     * Checks if this factor itself is of type computedMethod, ignoring group items.
     * @return true, if is computedMethod factor
     */
    @JsonIgnore
    public boolean isComputedMethodFactorOnly() {
        // Unlike isComputedMethodFactor, group members are not checked here, so a group holding a
        // computedMethod item gives false.
        return (AttributionItemType.computedMethod == type);
    }

    /**
     * Checks if the factor involves risk data.
     *
     * @return true, if is risk object factor
     */
    @JsonIgnore
    public boolean isRiskDataFactor() {
        if (AttributionItemType.isRiskDataObject(type)) {
            return true;
        } else if (AttributionItemType.group == this.type) {
            // For a group, the group items must be set; a group with null items throws
            // NullPointerException here.
            for (AttributionFactorRep subFactor : this.getGroupItems()) {
                // Only direct members are checked. A group nested inside a group is not searched.
                if (AttributionItemType.isRiskDataObject(subFactor.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if this factor is of type run 1 common.
     * @return true, if is run 1 common factor
     */
    @JsonIgnore
    public boolean isRun1CommonFactor() {
        return (AttributionItemType.run1Common == type);
    }

    /**
     * Checks if this factor is of type run 1 specific.
     * @return true, if is run 1 specific factor
     */
    @JsonIgnore
    public boolean isRun1Factor() {
        return (AttributionItemType.run1 == type);
    }

    /**
     * Checks if this factor is of type run 2 specific.
     * @return true, if is run 2 specific factor
     */
    @JsonIgnore
    public boolean isRun2Factor() {
        return (AttributionItemType.run2 == type);
    }

    /**
     * Checks if this factor is the given type or includes the given type when grouped.
     * @param type the AttributionItemType
     * @return true, if is of the given type
     */
    @JsonIgnore
    private boolean isThisType(AttributionItemType type) {
        if (type == this.type) {
            return true;
        } else if (AttributionItemType.group == this.type) {
            // The same null rule applies: a group type with no group items fails here. Only one
            // level of nesting is searched.
            for (AttributionFactorRep subFactor : this.getGroupItems()) {
                if (type == subFactor.getType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the list of risk factor names in the factor
     * (group or unique risk factor).
     *
     * @return the risk factor names
     */
    @JsonIgnore
    public List<String> getRiskFactorNames() {
        List<String> riskFactorNames = new ArrayList<String>();
        // A lone risk factor gives a one-element list. Any other non-group type gives an empty
        // list, never null.
        if (type == AttributionItemType.riskFactor) {
            riskFactorNames.add(name);
        } else if (type == AttributionItemType.group) {
            // A group with null items throws here; non-riskFactor members are skipped, and nested
            // groups are not expanded.
            for (AttributionFactorRep factor : groupItems) {
                if (factor.getType() == AttributionItemType.riskFactor) {
                    riskFactorNames.add(factor.getName());
                }
            }
        }
        return riskFactorNames;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        // Group items count only for groups, and the name only for types that need one. This must
        // stay in step with equals, or equal factors could hash differently.
        if (type == AttributionItemType.group) {
            result = prime * result + ((groupItems == null) ? 0 : groupItems.hashCode());
        }
        // The name counts only for group and riskFactor; label, value, delta and indexes never
        // affect equality. For example, two portfolio factors with different names are equal.
        if (AttributionItemType.isNameRequired(type)) {
            result = prime * result + ((name == null) ? 0 : name.hashCode());
        }
        return result;
    }
       
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AttributionFactorRep other = (AttributionFactorRep) obj;
        if (type != other.type)
            return false;
        // The group items are compared with the collection's own equals, so for a List the order
        // of members matters.
        if (type == AttributionItemType.group) {
            if (groupItems == null) {
                if (other.groupItems != null)
                    return false;
            } else if (!groupItems.equals(other.groupItems))
                return false;
        }
        if (AttributionItemType.isNameRequired(type)) {
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AttributionFactorRep [type=" + type + ", name=" + name + ", label=" + label
                + ", idx=" + idx + (value != null ? ", value=" + value : "")
                + (groupItemIdx != null ? ", groupItemIdx=" + groupItemIdx : "") + "]";
    }

}
