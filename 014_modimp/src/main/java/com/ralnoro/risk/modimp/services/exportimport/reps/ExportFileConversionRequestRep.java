/*
 * Carries a request to convert export files: an input directory, an optional output directory and
 * an optional list of full file names, plus the media type version. The three-argument constructor
 * fills the paths for callers that build a request in code. The no-argument constructor and the
 * setters serve JSON binding. The constants name the JSON media type the request travels under.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.annotation.Nullable;

@ApiModel(description = "System export file conversion request")
public class ExportFileConversionRequestRep {

    /**
     * The media type version.
     */
    public static final int API_VERSION = 1;

    /**
     * The media type for Export file conversion request
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.export.conversion.request";

    /**
     * The media type for JackSON-annotated representation of this class.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    
    /**
     * Starts at API_VERSION, so a new request reports version 1. A value passed to setVersion is
     * kept as given, with no check against the supported set.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = Integer.valueOf(API_VERSION);
    
    @ApiModelProperty(value = "Input directory path", required = true)
    private String inputDirectoryPath;

    @ApiModelProperty(value = "Output directory path", required = false)
    private String outputDirectoryPath;
    
    @ApiModelProperty(value = "Full names of files to convert", required = false)
    private List<String> fullFilenames;
    
 
    public ExportFileConversionRequestRep() {
    }

    
    /**
     * The version field keeps its default here. The output directory and file list may be null, as
     * their Nullable markers allow, while the input path carries no such marker.
     */
    public ExportFileConversionRequestRep(
            final String inputDirectoryPath,
            final @Nullable String outputDirectoryPath,
            final @Nullable List<String> fullFilenames) {

        this.inputDirectoryPath = inputDirectoryPath;
        this.outputDirectoryPath = outputDirectoryPath;
        this.fullFilenames = fullFilenames;
        
    }


    public Integer getVersion() {
        return version;
    }


    public void setVersion(final Integer version) {
        this.version = version;
    }


    public String getInputDirectoryPath() {
        return inputDirectoryPath;
    }


    public void setInputDirectoryPath(final String inputDirectoryPath) {
        this.inputDirectoryPath = inputDirectoryPath;
    }



    public String getOutputDirectoryPath() {
        return outputDirectoryPath;
    }


    public void setOutputDirectoryPath(String outputDirectoryPath) {
        this.outputDirectoryPath = outputDirectoryPath;
    }


    public List<String> getFullFilenames() {
        return fullFilenames;
    }


    public void setFullFilenames(final List<String> fullFilenames) {
        this.fullFilenames = fullFilenames;
    }

}
