/*
 * Describes a generic dataset used by a run, adding only a media-type version to the inherited
 * dataset fields; the two media-type constants differ only by the +json suffix.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "A generic dataset that is used by the run")

public class BaseDataRep extends DataRepBase {

	public static final int API_VERSION = 1; 		      

	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.base.data"; 
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.base.data+json";       

	@ApiModelProperty(
			value="Media type version. Supported values in the set {" + API_VERSION + "}.",
			readOnly=true
			)
	private Integer version = API_VERSION;

	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
