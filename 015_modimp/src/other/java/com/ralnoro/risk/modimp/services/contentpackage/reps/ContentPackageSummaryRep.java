package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageContentSummaryRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Representation for a content package summary in black-box model groups
 */
@ApiModel(
    description = "Summary for black-box model group content package")
@JsonPropertyOrder({"name", "entityVersion", "packageName", "packageType", "developedByOrganization", "sourceMipRelease",
    "sourceWorkgroup", "sourceServerName", "exportUserId", "exportUserName", "exportTimeStamp", "loaded",
    "contentSummary", "links"})
@JsonIgnoreProperties({"description"})
public class ContentPackageSummaryRep extends SystemSummaryRep {

  /**
   * Version of the representation
   */
  public static final int API_VERSION = 1;

  /**
   * Media type
   */
  public static final String MEDIA_TYPE =
      "application/vnd.sas.modimp.content.package.summary";

  /**
   * JSON media type
   */
  public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  // Representation version, separate from the entity version held by the superclass.
  @ApiModelProperty(
      value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
      readOnly = true)
  private Integer version = API_VERSION;

  @ApiModelProperty(value = "Developed by organazation", required = true)
  private String developedByOrganization;

  // A primitive, so an omitted value deserializes as false.
  @ApiModelProperty(value = "True if this content package is loaded into the sytem",
      required = true)
  private boolean loaded;

  @ApiModelProperty(value = "Content package type")
  private ContentPackageType packageType;

  @ApiModelProperty(value = "Export name (base filename)", readOnly = true)
  private String exportName;

  @ApiModelProperty(value = "Content package summary")
  private ContentPackageContentSummaryRep contentSummary;

  /**
   * Creates a new ContentPackageSummaryRep instance.
   */
  public ContentPackageSummaryRep() {}

  /**
   * Creates a new ContentPackageSummaryRep instance with the given name and version.
   * 
   * @param name the name
   * @param version the version
   */
  public ContentPackageSummaryRep(String name, String version) {
    super(name, version);
  }

  public String getDevelopedByOrganization() {
    return developedByOrganization;
  }

  public void setDevelopedByOrganization(String developedByOrganization) {
    this.developedByOrganization = developedByOrganization;
  }

  /**
   * Gets if this package is loaded into the system
   * 
   * @return loaded
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Sets if this package is loaded into the system.
   * 
   * @param loaded true if the package is loaded
   */
  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public ContentPackageType getPackageType() {
    return packageType;
  }

  // The setter takes a String and converts it with fromString, unlike the getter, which returns
  // the enum; JSON input is therefore read as text.
  public void setPackageType(String packageTypeName) {
    this.packageType = ContentPackageType.fromString(packageTypeName);
  }

  /**
   * Returns a boolean indicating whether this object has valid content package attributes (including
   * name, version)
   * 
   * @return a boolean indicating whether this object has valid content package attributes
   */
  @JsonIgnore
  public boolean hasValidContentPackage() {
    // Only name and version are checked; no other field affects validity.
    if (!hasValidNameAndVersion()) {
      return false;
    }

    return true;
  }

  /**
   * Gets the content package export name
   *
   * @return the package export name
   */
  public String getExportName() {
    // Computed once and cached, so later changes to name or version are not reflected unless
    // setExportName resets it. With name "Credit" and version "1.0" it becomes "Credit1.0".
    if (exportName == null) {
      exportName = String.format("%s%s", getName() != null ? getName() : "", 
          getEntityVersion() != null ? getEntityVersion() : "");
    }

    return exportName;
  }

  /**
   * Sets the content package export name
   *
   * @param packageName the content package export name
   */
  public void setExportName(String packageName) {
    exportName = packageName;
  }

  public ContentPackageContentSummaryRep getContentSummary() {
    return contentSummary;
  }

  public void setContentSummary(ContentPackageContentSummaryRep contentSummary) {
    this.contentSummary = contentSummary;
  }

  public void buildContentSummary(Map<ExportDataType, Collection<?>> exportEntityMap) {
    // Any earlier summary is replaced even when the map holds neither key, leaving an empty
    // summary.
    this.contentSummary = new ContentPackageContentSummaryRep();
    if (exportEntityMap.containsKey(ExportDataType.modelGroup)) {
      // The unchecked casts assume the map pairs modelGroup with ModelGroupRep and model with
      // ModelRep; a wrong element type fails only when the elements are used.
      this.contentSummary.setFromModelGroupReps(
          (Collection<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup));
    }
    if (exportEntityMap.containsKey(ExportDataType.model)) {
      this.contentSummary.setFromModelReps(
          (Collection<ModelRep>) exportEntityMap.get(ExportDataType.model));
    }
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }
}
