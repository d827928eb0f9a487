package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Model class that provides information for a solution that is registered with the Work Group service.
 * <p>
 *  The media type for this class is: {@value MEDIA_TYPE} (ignores the version in the media type).
 * </p>
 */
@JsonDeserialize( using = SolutionSummaryDeserializer.class )
@JsonSerialize( using = SolutionSummarySerializer.class )
@ApiModel( description = "The summary of a solution which has been tagged as consumer of risk work groups." )
public class SolutionSummary extends SolutionSummaryAttributes implements MediaTypeEnabled {

    /**
     * Version used by the no-argument constructor and in MEDIA_TYPE_JSON_W_VERSION, giving
     * "application/vnd.sas.risk.work.group.solution.summary+json;version=2".
     */
    private static final int API_VERSION = 2;

    /**
     * Media type (ignores the version) for this class = {@value MEDIA_TYPE}.
     */
    public static final String MEDIA_TYPE      = "application/vnd.sas.risk.work.group.solution.summary";

    /**
     * Media type for JSON format ignores the version.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Media type for the JSON format, including the version.
     */
    public static final String MEDIA_TYPE_JSON_W_VERSION = MEDIA_TYPE_JSON + ";version=" + API_VERSION;

    /**
     * Not serialized; changes only through setMediaType.
     */
    @JsonIgnore
    @ApiModelProperty( hidden = true )
    protected String specifiedMediaType =  MEDIA_TYPE;

    public SolutionSummary(){
        super(API_VERSION);
    }

    public SolutionSummary(int version) {
        super(version);
    }

    @Override
    @JsonIgnore
    public String getMediaType() {
        return this.specifiedMediaType;
    }

    @Override
    @JsonIgnore
    public void setMediaType( String mediaType ) {
        // Blank or null input falls back to MEDIA_TYPE, and the version is derived from the stored
        // value afterward.
        this.specifiedMediaType = ( mediaType == null || mediaType.trim().length() == 0 ) ? MEDIA_TYPE : mediaType;
        setVersionFromMediaType( this.specifiedMediaType );
    }

}
