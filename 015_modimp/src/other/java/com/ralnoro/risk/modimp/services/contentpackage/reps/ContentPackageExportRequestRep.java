/*
 * Carries a content package export request: which source entity to export, the package version and
 * type, and the developing organization. Each value is held by a plain getter and setter with no
 * checks. The media type version defaults to API_VERSION (1), so a request built without setting
 * it reports the current representation version.
 */
package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Representation for a content package export request.
 */
@ApiModel(description = "Request to export content package")
public class ContentPackageExportRequestRep {

  /**
   * Version of the representation
   */
  public static final int API_VERSION = 1;

  /**
   * Media type
   */
  public static final String MEDIA_TYPE =
      "application/vnd.sas.modimp.content.package.export.request";

  /**
   * JSON media type
   */
  public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  /**
   * Boxed Integer defaulting to API_VERSION, so a new request reads 1 until setVersion changes it,
   * and it may be set to null.
   */
  @ApiModelProperty(
      value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
      readOnly = true)
  private Integer version = API_VERSION;

  /**
   * Primitive int, so a request that never sets it reads 0 rather than null.
   */
  @ApiModelProperty(value = "Source entity ID", required = true)
  private int sourceEntityId;

  @ApiModelProperty(value = "Package version", required = true)
  private String packageVersion;

  @ApiModelProperty(value = "Developed by organization", required = true)
  private String developedByOrganization;

  @ApiModelProperty(value = "Package type", required = true)
  private ContentPackageType packageType;

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public int getSourceEntityId() {
    return sourceEntityId;
  }

  public void setSourceEntityId(int sourceEntityId) {
    this.sourceEntityId = sourceEntityId;
  }

  public String getPackageVersion() {
    return packageVersion;
  }

  /**
   * The parameter is named version but it sets packageVersion, not the media type version field
   * above.
   */
  public void setPackageVersion(String version) {
    this.packageVersion = version;
  }

  /**
   * Gets developed by organization
   * 
   * @return the organization that developed the package
   */
  public String getDevelopedByOrganization() {
    return developedByOrganization;
  }

  /**
   * Sets developed by organization
   * 
   * @param developedByOrganization The organization that developed the package
   */
  public void setDevelopedByOrganization(String developedByOrganization) {
    this.developedByOrganization = developedByOrganization;
  }

  public ContentPackageType getPackageType() {
    return packageType;
  }

  public void setPackageType(ContentPackageType packageType) {
    this.packageType = packageType;
  }
}
