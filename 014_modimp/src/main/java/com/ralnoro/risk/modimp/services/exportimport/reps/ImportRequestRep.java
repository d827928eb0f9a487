package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Import request
 */
@ApiModel(description = "Request for import action")
public class ImportRequestRep {

    /////////////////// Some static variables for media type versions /////////////////////
    public static final int API_VERSION = 1;

    /**
     * The vendor media type for import requests. MEDIA_TYPE_JSON appends the +json
     * structured-syntax suffix.
     */
    public static final String MEDIA_TYPE =
            "application/vnd.sas.risk.modimp.import.request";

    public static final String MEDIA_TYPE_JSON =
            MEDIA_TYPE + "+json";

    /////////////////// Members /////////////////////
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "Import file name", required = true)
    private String importFilename;

    /////////////////// Getters and setters /////////////////////

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * set the version
     * 
     * @param version the value to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Getter for the import file name
     */
    public String getImportFilename() {
        return importFilename;
    }

    /**
     * setter for the import file name
     */
    public void setImportFilename(String importFilename) {
        this.importFilename = importFilename;
    }
}
