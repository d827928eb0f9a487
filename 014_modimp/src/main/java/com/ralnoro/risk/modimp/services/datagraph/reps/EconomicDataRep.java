/*
 * Data holder for the list of dataset names used by a run, plus a version that starts at
 * API_VERSION and can be overwritten through its setter.
 */
package com.ralnoro.risk.modimp.services.datagraph.reps;

import com.ralnoro.risk.modimp.services.directory.reps.DataRepBase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Represents economic variables and data used by the run
 */
@ApiModel(description = "Economics dataset that is used by the run")
public class EconomicDataRep extends DataRepBase {

  /**
   * Media type for this representation.
   */
  public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.economic.data"; 
  
  /**
   * The media type with the standard +json suffix, used for the JSON form of this representation.
   */
  public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";

  /**
   * API version for this type.
   */
  public static final int API_VERSION = 1;
  
  
  @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
  private Integer version = API_VERSION;
  
  /**
   * Stored as given by setFiles; null until set, since nothing here creates a default list.
   */
  @ApiModelProperty(value = "List of datasets in the folder")
  private List<String> files;
    
  
  public EconomicDataRep() { 
    super();
  } 

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public List<String> getFiles() {
    return files;
  }

  public void setFiles(List<String> files) {
    this.files = files;
  }

}
