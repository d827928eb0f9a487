/*
 * Holds a request to load models from a base directory, with Swagger annotations that describe
 * both fields. A new instance starts with version equal to API_VERSION, and path stays null unless
 * given to the constructor or set later. toString reports only the path.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request to load models")
public class LoadModelRequestRep {
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.model.load.request";
    /**
     * Appends the +json suffix to MEDIA_TYPE to name the JSON form of the same media type.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    @ApiModelProperty(value = "Media type version. Supported values in the set "
            + "{" + API_VERSION + "}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "Path (base directory) to load models from", required = true)
    private String path;

    public LoadModelRequestRep() {
    }

    public LoadModelRequestRep(String path) {
        this.path = path;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "LoadModelRequestRep [path=" + path + "]";
    }
}
