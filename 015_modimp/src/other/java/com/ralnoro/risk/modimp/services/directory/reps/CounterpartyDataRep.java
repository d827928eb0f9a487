/*
 * Describes a counterparty dataset used by a run, extending the inherited dataset fields with a
 * media-type version and a list of counterparty type names.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description="Counterparty dataset that is used by the run")

public class CounterpartyDataRep extends DataRepBase {

	public static final int API_VERSION = 1; 		      

	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.counterparty.data"; 
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.counterparty.data+json";       

	@ApiModelProperty(
			value="Media type version. Supported values in the set {" + API_VERSION + "}.",
			readOnly=true
			)
	private Integer version = API_VERSION;
	
	@ApiModelProperty("List of counterparty types")
	private List<String> types;

	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
	
	public List<String> getTypes() {
		return this.types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}
}
