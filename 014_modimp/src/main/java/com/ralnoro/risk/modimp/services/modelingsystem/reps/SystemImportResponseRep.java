package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/** A response for modeling system import */
@ApiModel(description="System import response")
public class SystemImportResponseRep{
  
  static public final int API_VERSION = 1;
  /**
   * The media type names an import request even though this class is the import response, so
   * clients negotiate on that string.
   */
  static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system.import.request";
  static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
  private Integer version = API_VERSION;
  @ApiModelProperty(value = "Log filename")
  private String logFilename;
  @ApiModelProperty(value = "Links")
  private List<Link> links;
  /**
   * May be null when no validation results were recorded.
   */
  @ApiModelProperty(value = "Validation states")
  private List<ValidationTypeRep> items;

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
  
  
  /** Get the name of the log file */
  public String getLogFilename()
  {
    return logFilename;
  }

  /** Set the name of the log file */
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
