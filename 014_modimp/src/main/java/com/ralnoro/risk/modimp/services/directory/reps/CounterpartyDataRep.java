package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * CounterpartyDataRep class is a java bean that used as a part of run parameters and represents counterparty dataset.
 *
 */
@ApiModel(description = "Counterparty dataset that is used by the run")
public class CounterpartyDataRep extends BaseDataRep {
	/**
	 * Every media type here is version 1; a new field layout would need a new version number
	 * together with matching media type strings.
	 */
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.counterparty.data";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.counterparty.data+json";

    /**
     * Starts at API_VERSION, so a newly built bean reports version 1 even if setVersion is never
     * called.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty("List of counterparty types")
	private List<String> types;

	/**
	 * Get version of counterparty data.
	 * @return version of counterparty data.
	 */
	@Override
    public Integer getVersion() {
		return version;
	}

	/**
	 * Set version of counterparty data.
	 * @param version Version of counterparty data.
	 */
	@Override
    public void setVersion(Integer version) {
		this.version = version;
	}

	public List<String> getTypes() {
		return types;
	}

	/**
	 * The list is kept by reference, not copied, so later changes made by the caller show through
	 * this bean.
	 */
	public void setTypes(List<String> types) {
		this.types = types;
	}
}
