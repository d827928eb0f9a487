/*
 * Top-level summary of a work group that adds a media type to the inherited summary attributes.
 * The media type chosen in setMediaType also sets the version through setVersionFromMediaType. The
 * no-argument constructor uses API_VERSION, and JSON goes through the top-level serializer pair.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize (using = WorkGroupSummaryDeserializer.class)
@JsonSerialize( using = WorkGroupSummarySerializer.class )
@ApiModel(description = "The summary of a work group that has been identified as a risk work group.")
public class WorkGroupSummary extends WorkGroupSummaryAttributes implements  MediaTypeEnabled {
	private static final int API_VERSION = 2;
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.work.group.summary";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.work.group.summary+json";
	// With API_VERSION at 2, this is MEDIA_TYPE_JSON followed by ";version=2".
	public static final String MEDIA_TYPE_JSON_W_VERSION = "application/vnd.sas.risk.work.group.summary+json;version="
			+ API_VERSION;

	// Starts as MEDIA_TYPE. The version stays as the constructor set it until setMediaType runs.
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	protected String specifiedMediaType = MEDIA_TYPE;

	
	public WorkGroupSummary() { 		
		super( API_VERSION );
	}
	
	
	public WorkGroupSummary(int version) {
		super(version);	
	}
	
	@Override
	@JsonIgnore
	public String getMediaType() {
		return specifiedMediaType;
	}
	
	@Override
	@JsonIgnore
	public void setMediaType(String mediaType) {
		// Null or blank input falls back to MEDIA_TYPE, for example "  " trims to length 0.
		// Non-blank input is stored as given, untrimmed.
		this.specifiedMediaType = (mediaType != null && mediaType.trim().length() != 0 ? mediaType : MEDIA_TYPE );
		this.setVersionFromMediaType(this.specifiedMediaType);
	}
}
