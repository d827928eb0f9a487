/*
 * Carries the result of publishing a modeling system: the export log file name, the validation
 * states and the links, plus a media type version. The state is held behind plain getters and
 * setters, and nothing is checked or copied. Callers therefore share the very lists they pass in
 * or read out.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description="Response for publishing (exporting) modeling system")
public class PublishModelingSystemResponseRep {
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.modelingsystem.export.import.response";
	/**
	 * The +json suffix names the JSON encoding of the vendor media type above.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";
	
	@ApiModelProperty(value="Media type version. Supported values in the set {1}.", 
			readOnly=true)
	private Integer version = Integer.valueOf(API_VERSION);

	@ApiModelProperty(value = "Export log filename", required=true)
	private String logFilename;
	
	@ApiModelProperty(value = "Validation states",required=false)
	private List<ValidationTypeRep> items;

	@ApiModelProperty(value = "Links", required=true)
	private List<Link> links;

	public List<ValidationTypeRep> getItems() {
		return items;
	}

	public void setItems(List<ValidationTypeRep> items) {
		this.items = items;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getLogFilename() {
		return logFilename;
	}

	public void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}
	
	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public List<Link> getLinks() {
		return links;
	}

}
