/*
 * Carries a request to load models from one base directory path, tagged with a media type and a
 * version number that starts at 1.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request to load models")
public class LoadModelRequestRep {

    public static final int API_VERSION = 1;    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model.load.request"; 
    /**
     * Appends "+json" to the vendor type, giving the JSON form of the same request type.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";
    
    /**
     * Starts at API_VERSION, and setVersion can replace it with any value, including null.
     */
    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly=true)
    private Integer version = API_VERSION;
    
    @ApiModelProperty(value="Path (base directory) to load models from", required=true)
    private String path;

    /**
     * Leaves path null until setPath is called.
     */
    public LoadModelRequestRep(){
        
    }
    
    public LoadModelRequestRep(String path){
        this.path = path;
    }
    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Shows only the path, so the version never appears in the text.
        return "LoadModelRequestRep [path=" + path + "]";
    }
    
    
    
}
