package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is Represents model group mapping. This object maps product type to model group. This class serves as the
 * representation of the model group mapping object. It also contains Hateoas specific functionality (_links)
 * 
 */
public class ModelGroupMappingRep implements SecurityObject {

    /**
     * The Constant MODEL_GROUP_MAPPING_MEDIA_TYPE.
     */
    public static final String MODEL_GROUP_MAPPING_MEDIA_TYPE = "application/vnd.sas.modimp.rest.model.group.mapping";

    /**
     * The Constant NAME_MAX_LENGTH.
     */
    // property sizes
    public static final int NAME_MAX_LENGTH = 256;

    /**
     * The Constant DESCRIPTION_MAX_LENGTH.
     */
    public static final int DESCRIPTION_MAX_LENGTH = 256;

    /**
     * The Constant PRODUCT_TYPE_NAME_MAX_LENGTH.
     */
    public static final int PRODUCT_TYPE_NAME_MAX_LENGTH = 32;

    /**
     * Field uniquely identifying the mapping in the db.
     */
    private int id;

    private String name;

    private String description;

    /** Products and the model groups associated with them in this mapping. */
    private Collection<ProductModelGroupRep> productModelGroups;

    private String modifiedBy;

    private String modifiedByName;

    private String createdBy;

    private String createdByName;

    private Timestamp updatedTime;

    /**
     * The field is hidden from Jackson; links are written only through the annotated getLinks
     * accessor.
     */
    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();

    /**
     * Instantiates a new model group mapping rep.
     */
    // required by the serializer
    public ModelGroupMappingRep() {
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the id.
     * 
     * @param modelGroupKey the new id
     */
    public void setId(int modelGroupKey) {
        this.id = modelGroupKey;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * 
     * @param modelGroupName the new name
     */
    public void setName(String modelGroupName) {
        this.name = modelGroupName;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     * 
     * @param description the new description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
 * @return the productModelGroups
 */
    public Collection<ProductModelGroupRep> getProductModelGroups() {
        return productModelGroups;
    }

    /**
     * @param productTypeModelGroup the productTypeModelGroup to set
     */
    public void setProductModelGroups(Collection<ProductModelGroupRep> productTypeModelGroup) {
        this.productModelGroups = productTypeModelGroup;
    }

    /**
     * Gets the last updated time stamp.
     * 
     * @return the modifiedTimeStamp
     */
    public String getModifiedTimeStamp() {
        // Serialized as a formatted timestamp string; a null time stays null instead of being
        // formatted.
        return updatedTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(updatedTime) : null;
    }

    /**
     * Sets the update time stamp.
     * 
     * @param timestamp the modifiedTimeStamp to set
     */
    public void setModifiedTimeStamp(String timestamp) {
        // Parses the client's timestamp string back into a SQL timestamp at millisecond precision;
        // null clears the time.
        this.updatedTime = (timestamp != null ? new java.sql.Timestamp(com.ralnoro.commons.rest.util.Timestamp
                .parseTimestampAsDateTime(timestamp).getMillis()) : null);
    }

    /**
     * Gets the updated time.
     * 
     * @return the updatedTime
     */
    @JsonIgnore
    public java.sql.Timestamp getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Sets the updated time.
     * 
     * @param updatedTimestamp the updatedTime to set
     */
    public void setUpdatedTime(java.sql.Timestamp updatedTimestamp) {
        this.updatedTime = updatedTimestamp;
    }

    /**
     * Gets the modified by.
     * 
     * @return the modifiedBy
     */
    public String getModifiedBy() {
        return modifiedBy;
    }

    /**
     * Sets the modified by.
     * 
     * @param updatedByUser the modifiedBy to set
     */
    public void setModifiedBy(String updatedByUser) {
        this.modifiedBy = updatedByUser;
    }

    /**
     * Gets the modified by name.
     * 
     * @return the modifiedByName
     */
    public String getModifiedByName() {
        return modifiedByName;
    }

    /**
     * Sets the modified by name.
     * 
     * @param updatedByUserName the modifiedByName to set
     */
    public void setModifiedByName(String updatedByUserName) {
        this.modifiedByName = updatedByUserName;
    }

    /**
     * Gets the created by.
     * 
     * @return the createdBy
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets the created by.
     * 
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Gets the created by name.
     * 
     * @return the createdByName
     */
    public String getCreatedByName() {
        return createdByName;
    }

    /**
     * Sets the created by name.
     * 
     * @param createdByName the createdByName to set
     */
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    /**
     * Sets the links.
     * 
     * @param links the new links
     */
    public void setLinks(List<Link> links) {
        _links = links;
    }

    /**
     * Sets the links.
     * 
     * @param links the new links
     */
    @JsonIgnore
    public void setLinks(Links links) {
        // A null Links object sets the list to null, so getLinks can return null after this call.
        _links = (links == null ? null : links.getLinks());
    }

    /**
     * Gets the links.
     * 
     * @return the links
     */
    @JsonProperty
    public List<Link> getLinks() {
        return _links;
    }

}
