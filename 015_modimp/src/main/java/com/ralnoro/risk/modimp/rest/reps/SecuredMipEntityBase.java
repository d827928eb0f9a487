package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Base Class for all secured MIM primary entities.
 */
public abstract class SecuredMipEntityBase implements SecurityObject {
   
   private int id;
   
   /**
    * The user who created this object.
    */
   private String createdBy;
   
   /**
    * The user who last modified this object.
    */
   private String modifiedBy;
   private String createdByName;
   private String modifiedByName;
   
   private Timestamp updatedTime;
   
   @JsonIgnore
   private List<Link> _links = new ArrayList<>();
   
   private ModelingSystemRep modelingSystem;
   
   public int getId() {
      return id;
   }
   
   public void setId(final int id) {
      this.id = id;
   }

   /** The key under the name the newer services call it by; the same value as getId. */
   @Override
   @JsonIgnore
   public int getSk() {
      return id;
   }

   @JsonIgnore
   public void setSk(final int sk) {
      this.id = sk;
   }

   /**
    * @return the user who created this object.
    */
   @Override
   public String getCreatedBy() {
      return createdBy;
   }

   /**
    * @param createdBy the user who created this object.
    */
   public void setCreatedBy(final String createdBy) {
      this.createdBy = createdBy;
   }

   /**
    * @return the user who last modified this object.
    */
   public String getModifiedBy() {
      return modifiedBy;
   }

   /**
    * @param modifiedBy the user who last modified this object.
    */
   public void setModifiedBy(final String modifiedBy) {
      this.modifiedBy = modifiedBy;
   }

   public String getCreatedByName() {
      return createdByName;
   }

   public void setCreatedByName(final String createdByName) {
      this.createdByName = createdByName;
   }

   public String getModifiedByName() {
      return modifiedByName;
   }

   public void setModifiedByName(final String modifiedByName) {
      this.modifiedByName = modifiedByName;
   }

   /**
    * Ignored by JSON so the time is sent only as the string from getModifiedTimeStamp.
    */
   @JsonIgnore
    public Timestamp getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(final Timestamp updatedTime) {
        this.updatedTime = updatedTime;
    }
    
    /**
     * A null updatedTime gives null, and setModifiedTimeStamp(null) clears it, so the pair
     * round-trips null.
     */
    public String getModifiedTimeStamp() {
       return getTimeString(updatedTime);
    }
    
    public static String getTimeString(final Timestamp time) {
       return time != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(time) : null;
    }
    
    public void setModifiedTimeStamp(String timestamp) {
       this.updatedTime = getTimeFromString(timestamp);
    }
    
    public static Timestamp getTimeFromString(final String timestamp) {
       // Parses the string as a date-time and keeps its milliseconds; an unparseable string fails
       // here rather than yielding null.
       return timestamp != null ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()) : null;
    }

    public void setLinks(final List<Link> links) {
       this._links = links;
    }
    
    /**
     * Ignored by JSON so the deserializer binds setLinks(List) and does not see two setters; a
     * null Links object clears the list to null.
     */
    @JsonIgnore
    public void setLinks(final Links links) {
       _links = links == null ? null : links.getLinks();
    }
    
    @JsonProperty
    public List<Link> getLinks() {
       return _links;
    }
    
    /**
     * @return modeling system, or null if none is set.
     */
    public ModelingSystemRep getModelingSystem() {
       return this.modelingSystem;
    }

    public void setModelingSystem(final ModelingSystemRep modelingSystem) {
       this.modelingSystem = modelingSystem;
    }
    
    /**
     * @return modeling system id or null if modeling system is null.
     */
    @JsonIgnore
    public Integer getModelingSystemId() {
       return modelingSystem != null ? modelingSystem.getId() : null;
    }
    
    /**
     * @return modeling system name or null if modeling system is null or has no name set.
     */
    @JsonIgnore
    public String getModelingSystemName() {
       return modelingSystem != null ? modelingSystem.getName() : null;
    }
    
    /**
     * @return modeling system version or null if modeling system is null or has no version set.
     */
    @JsonIgnore
    public String getModelingSystemVersion() {
       return modelingSystem != null ? modelingSystem.getEntityVersion() : null;
    }
    
    /**
     * Returns modeling system name in a form suitable for code generation.
     */
    @JsonIgnore
    public String getModelingSystemNameForCodeGen() {
       if (modelingSystem == null) return "";
       return modelingSystem.getName() != null ? modelingSystem.getName() : "";
    }
    
    /**
     * Returns modeling system version in a form suitable for code generation.
     */
    @JsonIgnore
    public String getModelingSystemVersionForCodeGen() {
       if (modelingSystem == null) return "";
       return modelingSystem.getEntityVersion() != null ? modelingSystem.getEntityVersion() : "";
    }
}
