package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Representation for a content package for black-box model groups
 */
@ApiModel(
    description = "Content package for black-box model groups")
@JsonPropertyOrder({"id", "name", "version", "developedByOrganization", "entities", "workGroupName", "type",
    "updatedBy", "updatedTimeStamp", "links"})
@JsonIgnoreProperties({"createdBy", "modifiedTimeStamp", "modifiedBy", "modifiedByName"})
public class ContentPackageRep extends SecuredMipEntityBase {

  /**
   * Version of the representation
   */
  public static final int API_VERSION = 1;

  /**
   * Media type
   */
  public static final String MEDIA_TYPE =
      "application/vnd.sas.modimp.content.package";

  /**
   * JSON media type
   */
  public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  /** Business rule for version maximum length */
  public static final int VERSION_MAX_LENGTH = 32;

  /** Business rule for developed by maximum length */
  public static final int DEVELOPEDBY_MAX_LENGTH = 256;

  // This is the representation version, not the package version, which lives in entityVersion.
  @ApiModelProperty(
      value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
      readOnly = true)
  private Integer version = API_VERSION;

  @ApiModelProperty(value = "Content package name", required = true)
  private String name;

  @ApiModelProperty(value = "Content package version", required = true)
  private String entityVersion;

  // Kept out of the JSON output; it is filled only by DETAIL depth mapping.
  @JsonIgnore
  private Timestamp developedDateTime;

  @ApiModelProperty(value = "Work group name", required = true)
  private String workGroupName;

  @ApiModelProperty(value = "Content package type", required = true)
  private ContentPackageType type;

  // Raw type text as stored, hidden from JSON; set together with type by the mapper.
  @JsonIgnore
  private String typeName;

  @ApiModelProperty(value = "true if content package is loaded", required = true, readOnly = true)
  private Boolean loaded;

  @ApiModelProperty("Content package entities")
  private ContentPackageEntitiesRep entities;

  @Override
  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  /**
   * Gets content package name
   *
   * @return the content package name
   */
  public String getName() {
    return name;
  }

  /**
   * Set content package name
   * 
   * @param name the content package name
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getEntityVersion() {
    return entityVersion;
  }

  public void setEntityVersion(String version) {
    this.entityVersion = version;
  }

  @JsonIgnore
  @ApiModelProperty(hidden = true)
  public String getExportName() {
    // Name and version are joined with no separator and null parts become empty, e.g. "Credit" and
    // "1.0" give "Credit1.0".
    return String.format("%s%s", name != null ? name : "", entityVersion != null ? entityVersion : "");
  }

  /**
   * Sets the content package label; the value is ignored.
   *
   * @deprecated - label and packageName are redundant fields. Use {@link #getExportName()} or
   *             {@link #getName()} instead.
   */
  @Deprecated
  @ApiModelProperty(hidden = true)
  public void setLabel(String label) {
  }

  /**
   * Sets the content package name; the value is ignored.
   *
   * @deprecated - label and packageName are redundant fields. Use {@link #getExportName()} or
   *             {@link #getName()} instead.
   */
  @Deprecated
  @ApiModelProperty(hidden = true)
  public void setPackageName(String packageName) {

  }

  /**
   * Gets developed by organization
   * 
   * @return developed by organization
   */
  @ApiModelProperty("The organization that developed this package")
  public String getDevelopedByOrganization() {
    // The organization is stored in the inherited createdBy field, which the class annotation
    // hides from JSON; this getter is how it is published.
    return getCreatedBy();
  }

  /**
   * Sets developed by organization
   * 
   * @param developedByOrganization the developed by organization
   */
  public void setDevelopedByOrganization(String developedByOrganization) {
    setCreatedBy(developedByOrganization);
  }

  /**
   * Gets the timestamp at which the content package was developed.
   *
   * @return the developed timestamp
   */
  public Timestamp getDevelopedDateTime() {
    return developedDateTime;
  }

  /**
   * Sets the timestamp at which the content package was developed.
   *
   * @param developedDateTime the developed timestamp
   */
  public void setDevelopedDateTime(Timestamp developedDateTime) {
    this.developedDateTime = developedDateTime;
  }

  /**
   * Gets the name of the work group that contains the content package.
   *
   * @return the workGroupName
   */
  public String getWorkGroupName() {
    return workGroupName;
  }

  /**
   * Sets the name of the work group that contains the content package.
   *
   * @param workGroupName the work group name
   */
  public void setWorkGroupName(String workGroupName) {
    this.workGroupName = workGroupName;
  }

  public ContentPackageType getType() {
    return type;
  }

  public void setType(ContentPackageType packageType) {
    this.type = packageType;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String packageTypeName) {
    this.typeName = packageTypeName;
  }

  public ContentPackageEntitiesRep getEntities() {
    return entities;
  }

  public void setEntities(ContentPackageEntitiesRep entities) {
    this.entities = entities;
  }

  // A Boolean, so an unset value is null rather than false; unboxing it into a boolean throws
  // NullPointerException.
  public Boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(Boolean isLoaded) {
    this.loaded = isLoaded;
  }

  @Override
  public String toString() {
    return "ContentPackageRep [name=" + name + ", version=" + entityVersion
        + ", workGroupName=" + workGroupName + "]";
  }
}
