/*
 * Carries the result of importing a modeling system: the log file name, the links and the
 * validation states, together with a media type version. It has the same fields as the publish
 * response. The getters and setters store and return the given references unchanged.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description="System import response")
public class SystemImportResponseRep {
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.modeling.system.import.request";
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";
	
	@ApiModelProperty(value="Media type version. Supported values in the set {1}.", 
			readOnly=true)
	private Integer version = Integer.valueOf(API_VERSION);

	@ApiModelProperty("Log filename")
	private String logFilename;
	
	@ApiModelProperty("Links")
	private List<Link> links;
	
	@ApiModelProperty("Validation states")
	private List<ValidationTypeRep> items;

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
