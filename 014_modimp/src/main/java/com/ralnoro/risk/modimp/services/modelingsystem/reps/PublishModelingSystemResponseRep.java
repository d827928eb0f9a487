package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/** The response for publishing a modeling system */
@ApiModel(description="Response for publishing (exporting) modeling system")
public class PublishModelingSystemResponseRep {
  
  /**
   * The media type says export.import response, and this class serves the publish step.
   */
  static public final int API_VERSION = 1;
  static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modelingsystem.export.import.response";
  static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
  private Integer version = API_VERSION;

  @ApiModelProperty(value = "Export log filename", required = true)
  private String logFilename;

  /**
   * May be null when no validation results were set; callers should not assume an empty list.
   */
  @ApiModelProperty(value = "Validation states")
  private List<ValidationTypeRep> items;

  /**
   * The API marks links as required, but this class does not enforce that and the field may be
   * null.
   */
  @ApiModelProperty(value = "Links", required = true)
  private List<Link> links;

  /** @return list of validation types, or null if not set */
  public List<ValidationTypeRep> getItems() {
    return items;
  }
  
  /** Set the list of validation types. */
  public void setItems(List<ValidationTypeRep> items) {
    this.items = items;
  }
  
  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  
  /** Get the filename for the export log */
  public String getLogFilename()
  {
    return logFilename;
  }

  /** Set the filename for the export log */
  public void setLogFilename(String logFilename) {
    this.logFilename = logFilename;
  }


  public void setLinks(List<Link> links) {
    this.links = links;
  }
  
  public List<Link> getLinks() {
    return links;
  }
}
