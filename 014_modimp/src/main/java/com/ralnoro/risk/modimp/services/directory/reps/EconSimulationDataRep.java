package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * EconSimulationDataRep class is a java bean that used as a part of run parameters and represents economic
 * simulation dataset. 
 *
 */
@ApiModel(description = "Economic simulation dataset that is used by the run")
public class EconSimulationDataRep extends BaseDataRep {

	/**
	 * Version 1 is the only supported value, as the annotation below declares.
	 */
	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.economic.simulation.data";

	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.economic.simulation.data+json";

    /**
     * Defaults to API_VERSION; the setter can still store any value, including null.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
	private Integer version = API_VERSION;

	/**
	 * All counts are boxed Integers, so null means "not given" and is different from zero.
	 */
	@ApiModelProperty("Economic variable count")
	private Integer econVariableCount;

	@ApiModelProperty("Row count")
	private Integer rowCount;

	@ApiModelProperty("Draw count")
	private Integer drawCount;

	/**
	 * Like the counts above, this can be null and no range is enforced by this bean.
	 */
	@ApiModelProperty("Maximum horizon")
	private Integer maxHorizon;

	/**
	 * Get version of economic simulation data.
	 * @return version of economic simulation data.
	 */
	@Override
    public Integer getVersion() {
		return version;
	}

	/**
	 * Set version of economic simulation data.
	 * @param version Version of economic simulation data.
	 */
	@Override
    public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getEconVariableCount() {
		return econVariableCount;
	}

	public void setEconVariableCount(Integer econVariableCount) {
		this.econVariableCount = econVariableCount;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

	public Integer getDrawCount() {
		return drawCount;
	}

	public void setDrawCount(Integer drawCount) {
		this.drawCount = drawCount;
	}

	public Integer getMaxHorizon() {
		return maxHorizon;
	}

	public void setMaxHorizon(Integer maxHorizon) {
		this.maxHorizon = maxHorizon;
	}
}
