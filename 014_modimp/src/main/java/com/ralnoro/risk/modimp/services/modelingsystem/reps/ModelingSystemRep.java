/*
 * Describes one modeling system for the REST layer: its name and entity version, a description and
 * label, and its source work group, server, platform release and system. It also records who
 * exported it and when, its nested entities, and whether it is loaded. Identity comes from the key
 * inherited from SecuredMipEntityBase. equals, hashCode and toString all go through getSk(), so
 * name and version play no part in equality. The export time is held as a Timestamp that JSON
 * ignores, and it crosses the wire as a string through the inherited conversion helpers.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/** Modeling system details REST representation */
@ApiModel(description="Modeling system")
@JsonPropertyOrder({"id", "name", "version", "description", "label",
    "sourceWorkGroupName", "sourceServerName", "sourceMipRelease", 
    "exportedBy", "exportedByName", "exportedTimeStamp", "modifiedTimeStamp", 
    "entities", "links"} )
public class ModelingSystemRep extends SecuredMipEntityBase {
  static public final int API_VERSION = 1;
  static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system";
  static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
  
  // These are length limits for name, entity version and description, and none of the setters in
  // this class check them.
  static public final int NAME_MAX_LENGTH = 32;
  static public final int VERSION_MAX_LENGTH = 32;
  static public final int DESCRIPTION_MAX_LENGTH = 1024;

  // This is the media type version of the payload. It is distinct from entityVersion, which holds
  // the modeling system's own version string.
  @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
  private Integer version = API_VERSION;

  @ApiModelProperty(value = "Modeling system name", required = true)
  private String name;
  
  @ApiModelProperty(value = "Modeling system version", required = true)
  private String entityVersion;

  @ApiModelProperty(value = "Description")
  private String description;

  @ApiModelProperty(value = "Modeling system label", readOnly=true)
  private String label;

  @ApiModelProperty("Source work group name")
  private String sourceWorkGroupName;

  @ApiModelProperty("Source server name")
  private String sourceServerName;

  @ApiModelProperty("Source Model Implementation Platform release")
  private String sourceMipRelease;

  @ApiModelProperty("Source system")
  private String sourceSystem;
  
  @ApiModelProperty("ID of the user who exported modeling system")
  private String exportedBy;
  
  @ApiModelProperty("Name of the user who exported modeling system")
  private String exportedByName;
  
  @JsonIgnore
  private Timestamp exportedTime;

  @ApiModelProperty(value = "Modeling system entities")
  private ModelingSystemEntitiesRep entities;
  

  // This is a boxed Boolean, so it stays null until set, a state separate from true and false.
  @ApiModelProperty(value = "True if modeling system is loaded in this system")
  private Boolean loaded;
  
  
  public ModelingSystemRep() {
  }
  
  // This sets only the name and entity version, and the key, entities and every other field keep
  // their defaults.
  public ModelingSystemRep(String name, String entityVersion) {
    this.name = name;
    this.entityVersion = entityVersion;
  }

  // This override returns the media type version, not the entity version.
  @Override
  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEntityVersion() {
    return entityVersion;
  }

  // Despite the parameter name, this writes entityVersion and leaves the media type version field
  // alone.
  public void setEntityVersion(String version) {
    this.entityVersion = version;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getSourceWorkGroupName() {
    return sourceWorkGroupName;
  }

  public void setSourceWorkGroupName(String sourceWorkGroupName) {
    this.sourceWorkGroupName = sourceWorkGroupName;
  }

  public String getSourceServerName() {
    return sourceServerName;
  }

  public void setSourceServerName(String sourceServerName) {
    this.sourceServerName = sourceServerName;
  }

  public String getSourceMipRelease() {
    return sourceMipRelease;
  }

  public void setSourceMipRelease(String sourceMipRelease) {
    this.sourceMipRelease = sourceMipRelease;
  }

  public String getSourceSystem() {
    return sourceSystem;
  }

  public void setSourceSystem(String sourceSystem) {
    this.sourceSystem = sourceSystem;
  }

  
  public String getExportedBy() {
    return exportedBy;
  }

  public void setExportedBy(String exportedBy) {
    this.exportedBy = exportedBy;
  }

  public String getExportedByName() {
    return exportedByName;
  }

  public void setExportedByName(String exportedByName) {
    this.exportedByName = exportedByName;
  }
  

  @JsonIgnore
  public Timestamp getExportedTime() {
    return exportedTime;
  }

  public void setExportedTime(Timestamp exportedTime) {
    this.exportedTime = exportedTime;
  }


  // The export time is exchanged as text. The getter formats exportedTime through getTimeString,
  // and the setter below parses the string back through getTimeFromString, both inherited. A JSON
  // client therefore never sees the raw Timestamp.
  public @ApiModelProperty(value = "Time when modeling system was exported") String getExportTimeStamp() {
    return getTimeString(exportedTime);
  }

  public void setExportTimeStamp(String timestamp) {
    exportedTime = getTimeFromString(timestamp);
  }
  
  public ModelingSystemEntitiesRep getEntities() {
    return entities;
  }

  public void setEntities(ModelingSystemEntitiesRep modelingSystemEntities) {
    this.entities = modelingSystemEntities;
  }
  
  public Boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(Boolean loaded) {
    this.loaded = loaded;
  }

  /** A modeling system equals another of the same key (sk), so a function set naming its own is found again. */
  @Override
  public int hashCode() {
    // The key is used directly as the hash, so objects that are equal by key always share a hash.
    return getSk();
  }

  @Override
  public boolean equals(Object obj) {
    // For example, two reps with key 7 but the names A and B are equal, and both hash to 7. Any
    // object that is not a ModelingSystemRep, including null, is unequal.
    return obj instanceof ModelingSystemRep && ((ModelingSystemRep) obj).getSk() == getSk();
  }

  @Override
  public String toString() {
    // This prints the key under the label id and the entity version under the label version.
    return "ModelingSystemRep [id=" + getSk() + ", name=" + name + ", version=" + entityVersion + "]";
  }
}
