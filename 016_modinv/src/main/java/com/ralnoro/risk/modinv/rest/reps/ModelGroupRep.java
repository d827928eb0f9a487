package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 *  REST view of a model group
 */
public class ModelGroupRep implements SecurityObject {
    /**
     * Media type, plus the length limits for name and description that callers are expected to
     * check.
     */
    public static final String MODEL_GROUP_MEDIA_TYPE = "application/vnd.sas.modinv.rest.model.group";
    public static final int NAME_MAX_LENGTH = 32;
    public static final int DESCRIPTION_MAX_LENGTH= 256;

    private int id;

    private String name;

    private String description;

    private int modelCount;

    private boolean isMonteCarlo;

    private UdlRep udl;

    private String createdBy;

    private String modifiedBy;
    
    private String createdByName;

    private String modifiedByName;

    private Timestamp updatedTime;

    private List<ModelGroupModelRep> modelGroupModels;
    
    private List<ModelTransitionMatrixRep> transitionMatrices;

    /**
     * The field is hidden from JSON; links appear only through getLinks, which is marked as a
     * property.
     */
    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();

    /** 
     * Model group identifier.
     */
    public int getId() {
        return id;
    }

    /** 
     * Model group identifier.
     */
    public void setId(int modelGroupKey) {
        this.id = modelGroupKey;
    }

    /**
     * Model Group name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Model Group name.
     */
    public void setName(String modelGroupName) {
        this.name = modelGroupName;
    }

    /**
     * A count of the number of models included in the model group. 
     */
    public int getModelCount() {
        return modelCount;
    }

    /**
     * A count of the number of models included in the model group. 
     */
    public void setModelCount(int modelCount) {
        this.modelCount = modelCount;
    }
    
    /**
     * User defined logic code.
     */
    public UdlRep getUdl() {
        return udl;
    }

    /**
     * User defined logic code.
     */
    public void setUdl(UdlRep udl) {
        this.udl = udl;
    }
    
    /** 
     * User who created the model group.
     */
    @Override
    public String getCreatedBy() {
        return createdBy;
    }
    
    /**
     * User who created the model group.
     */
    public void setCreatedBy(String createdByUser) {
        this.createdBy = createdByUser;
    }
    
    /**
     * Descriptive label for reference use.  Max length 256 characters
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Descriptive label for reference use.  Max length 256 characters
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Exposes updatedTime as a formatted string; returns null when no time is set.
     */
    public String getModifiedTimeStamp() {
        return updatedTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(updatedTime): null;
    }

    /**
     * Parses the string into updatedTime; null clears it, and a badly formed string fails in the
     * parser.
     */
    public void setModifiedTimeStamp(String timestamp) {
        this.updatedTime = (timestamp != null ? 
                new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()): 
                    null);
    }
    
    /**
     * Hidden from JSON so the time is written only once, as the formatted modified timestamp.
     */
    @JsonIgnore
    public Timestamp getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Timestamp updatedTimestamp) {
        this.updatedTime = updatedTimestamp;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String updatedByUser) {
        this.modifiedBy = updatedByUser;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByUserName) {
        this.createdByName = createdByUserName;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public void setModifiedByName(String updatedByUserName) {
        this.modifiedByName = updatedByUserName;
    }
    
    public List<ModelGroupModelRep> getModelGroupModels() {
        return modelGroupModels;
    }
    
    public void setModelGroupModels(List<ModelGroupModelRep> modelGroupModelReps) {
        this.modelGroupModels= modelGroupModelReps;
    }
    
    public List<ModelTransitionMatrixRep> getTransitionMatrices() {
        return transitionMatrices;
    }
    
    public void setTransitionMatrices(List<ModelTransitionMatrixRep> transitionMatrices) {
        this.transitionMatrices = transitionMatrices;
    }

    /**
     * Use a monte carlo approach to model the loss severity.
     */
    public boolean isMonteCarlo() {
        return isMonteCarlo;
    }
    
    /**
     * Use a monte carlo approach to model the loss severity.
     */
    public void setMonteCarlo(boolean isMonteCarlo) {
        this.isMonteCarlo = isMonteCarlo;
    }
    
    public void setLinks(List<Link> links) {
        _links = links;
    }
    
    /**
     * Hidden from JSON so the list overload is the one used for deserialization; a null Links
     * clears the list.
     */
    @JsonIgnore
    public void setLinks(Links links) {
        _links = (links == null ? null : links.getLinks());
    }

    @JsonProperty
    public List<Link> getLinks() {
        return _links;
    }

    /**
     * Lists only the summary fields; nested models, udl and links are left out.
     */
    @Override
    public String toString() {
        return "ModelGroupRep [id=" + id + ", name=" + name + ", modelCount="
                + modelCount + ", isMonteCarlo=" + isMonteCarlo + "]";
    }
}
