/*
 * Describes a system export request: the name of the file to write and, for each kind of item, the
 * list of ids to include. The kinds are model groups, model group maps, post-process and
 * mitigation methods, mitigation maps, pre- and post-execution programs, computed methods and
 * time-bucket schemes. The class is a plain bean filled through its no-argument constructor and
 * setters, which is how JSON binding populates it, and it holds each list as given without copying
 * or checking it. The version field and the media type constants identify the format version 1 the
 * request is sent as.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "System export request")
public class ExportRequestRep {

    /**
     * The media type version.
     */
    public static final int API_VERSION = 1;

    /**
     * The media type for this representation.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.export.request";

    /**
     * The media type for JackSON-annotated representation of this class.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    
    /**
     * Defaults to API_VERSION. Nothing in this class compares it with the supported set, so a
     * different value passed to setVersion is kept as is.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = Integer.valueOf(API_VERSION);
    
    /**
     * Marked required only in the API description; the class itself accepts a null filename.
     */
    @ApiModelProperty(value = "Export filename", required = true)
    private String exportFilename;

    /**
     * Each id list stays null until its setter is called, so a request that omits a kind of item
     * yields null from the getter rather than an empty list.
     */
    @ApiModelProperty("Model group map ids")
    private List<String> modelGroupMapIds;

    @ApiModelProperty("Model group ids")
    private List<String> modelGroupIds;


    @ApiModelProperty("PostProcess method ids")
    private List<String> postProcessMethodIds;


    @ApiModelProperty("Pre-execution program ids")
    private List<String> preExecutionProgramIds;


    @ApiModelProperty("Post-execution program ids")
    private List<String> postExecutionProgramIds;
    
    @ApiModelProperty("Mitigation map ids")
    private List<String> mitigationMapIds;
    
    @ApiModelProperty("Mitigation method ids")
    private List<String> mitigationMethodIds;
    
    @ApiModelProperty("Computed method ids")
    private List<String> computedMethodIds;
    
    @ApiModelProperty("Time-bucket scheme ids")
    private List<String> timeBucketSchemeIds;

    
    public ExportRequestRep() {
    }


    public Integer getVersion() {
        return version;
    }


    public void setVersion(Integer version) {
        this.version = version;
    }


    public String getExportFilename() {
        return exportFilename;
    }


    public void setExportFilename(String exportFilename) {
        this.exportFilename = exportFilename;
    }


    public List<String> getModelGroupMapIds() {
        return modelGroupMapIds;
    }


    public void setModelGroupMapIds(List<String> modelGroupMapIds) {
        this.modelGroupMapIds = modelGroupMapIds;
    }


    public List<String> getModelGroupIds() {
        return modelGroupIds;
    }


    public void setModelGroupIds(List<String> modelGroupIds) {
        this.modelGroupIds = modelGroupIds;
    }


    public List<String> getPostProcessMethodIds() {
        return postProcessMethodIds;
    }


    public void setPostProcessMethodIds(List<String> postprocessMethodIds) {
        this.postProcessMethodIds = postprocessMethodIds;
    }


    public List<String> getPreExecutionProgramIds() {
        return preExecutionProgramIds;
    }


    public void setPreExecutionProgramIds(List<String> preExecutionProgramIds) {
        this.preExecutionProgramIds = preExecutionProgramIds;
    }


    public List<String> getPostExecutionProgramIds() {
        return postExecutionProgramIds;
    }


    public void setPostExecutionProgramIds(List<String> postExecutionProgramIds) {
        this.postExecutionProgramIds = postExecutionProgramIds;
    }


    public List<String> getMitigationMapIds() {
        return mitigationMapIds;
    }


    public void setMitigationMapIds(List<String> mitigationMapIds) {
        this.mitigationMapIds = mitigationMapIds;
    }


    public List<String> getMitigationMethodIds() {
        return mitigationMethodIds;
    }


    public void setMitigationMethodIds(List<String> mitigationMethodIds) {
        this.mitigationMethodIds = mitigationMethodIds;
    }


    public List<String> getComputedMethodIds() {
        return computedMethodIds;
    }


    public void setComputedMethodIds(List<String> computedMethodIds) {
        this.computedMethodIds = computedMethodIds;
    }


    /**
     * Like the other getters, this returns the same list instance that was set, so changes made
     * through the returned list show up in the request.
     */
    public List<String> getTimeBucketSchemeIds() {
        return timeBucketSchemeIds;
    }


    public void setTimeBucketSchemeIds(List<String> timeBucketSchemeIds) {
        this.timeBucketSchemeIds = timeBucketSchemeIds;
    }

}
