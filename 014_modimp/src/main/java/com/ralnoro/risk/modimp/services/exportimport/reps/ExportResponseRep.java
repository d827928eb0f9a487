/*
 * Reports the outcome of an export: the export name, the export file name, the log file name and a
 * list of links, with the media type version. The class is filled only through its setters. The
 * JSON property order puts the log file name and the links ahead of the remaining properties.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "Export response")
@JsonPropertyOrder({ "logFilename", "links" })
public class ExportResponseRep {

    /**
     * The media type version.
     */
    public static final int API_VERSION = 1;

    /**
     * The media type for this representation.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.export.response";

    /**
     * The media type for JackSON-annotated representation of this class.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";


    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = Integer.valueOf(API_VERSION);

    @ApiModelProperty("Log name")
    private String logFilename;
    
    // Excluded from JSON by JsonIgnore, so this log name exists only inside the process; the
    // serialized log reference is logFilename.
    @JsonIgnore
    private String logName;
    
    @ApiModelProperty("Export name")
    private String exportName;

    
    @ApiModelProperty("Export filename")
    private String exportFilename;

    
    // Starts as an empty list, so getLinks returns an empty list rather than null until setLinks
    // replaces it. Passing null to setLinks makes the getter return null.
    @ApiModelProperty("Links")
    private List<Link> links = new ArrayList<>();

    
    public ExportResponseRep() {
    }


    public String getLogFilename() {
        return this.logFilename;
    }


    public void setLogFilename(final String logFilename) {
        this.logFilename = logFilename;
    }
    
    
    public String getLogName() {
        return this.logName;
    }


    public void setLogName(final String logName) {
        this.logName = logName;
    }


    public String getExportName() {
        return exportName;
    }


    public void setExportName(final String exportName) {
        this.exportName = exportName;
    }


    public String getExportFilename() {
        return exportFilename;
    }


    public void setExportFilename(final String exportFilename) {
        this.exportFilename = exportFilename;
    }


    public Integer getVersion() {
        return this.version;
    }


    public void setVersion(final Integer version) {
        this.version = version;
    }


    public void setLinks(final List<Link> links) {
        this.links = links;
    }
    
    
    public List<Link> getLinks() {
        return this.links;
    }
}
