package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Data Export Summary Rep.
 */
@JsonPropertyOrder({"name", "sourceMipRelease", "sourceWorkgroup", "sourceServerName", "exportUserId", "exportUserName",
        "exportTimeStamp", "links"})
@JsonIgnoreProperties({"description"})
public class DataExportSummaryRep extends SystemSummaryRep {

    /**
     * The media type version.
     */
    public static final int API_VERSION = 1;

    /**
     * The media type for this representation.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.system.export.summary";

    /**
     * The media type for JackSON-annotated representation of this class.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";


    // Not read by anything here; the version passed to the superclass is the string form of
    // API_VERSION, so keep the two in step.
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = Integer.valueOf(API_VERSION);

    /**
     * Default constructor.
     */
    public DataExportSummaryRep() {
    }


    /**
     * Constructor.
     * 
     * @param name The name for the representation.
     */
    public DataExportSummaryRep(String name) {
        // The superclass receives "1" as a string, taken from API_VERSION, rather than this
        // Integer field.
        super(name, String.valueOf(API_VERSION));
    }
}
