/*
 * Holds one shock definition for a model sensitivity configuration: the input scenario and the
 * risk factor, risk factor group or instrument to perturb, an absolute or relative shock value, an
 * optional cap, floor and fade horizons, and the output scenario name. It is a plain mutable bean.
 * The Swagger annotations only document the fields, and the class checks none of them.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

@ApiModel(description = "A model sensitivity configuration item")
public class MSAConfigurationItemRep {
	
	/**
	 * Limit of 32 characters for a shock name; none of the setters here checks a length against
	 * it.
	 */
	public final static int MAX_SHOCK_NAME_LENGTH = 32;

	@ApiModelProperty(value = "Output scenario name", required = true)
	private String scenarioName;
	
	@ApiModelProperty(value = "Input scenario name (or base scenario)", required = true)
	private String sourceName;
	
	@ApiModelProperty(value = "Type of item to shock", required = true,
			allowableValues = "riskFactor, riskFactorGroup, instrument")
	private String sourceType;

	/**
	 * The allowed values listed here are documentation only; the field is a free String, so any
	 * text, including null, is stored.
	 */
	@ApiModelProperty(value = "Type of shock", required = true,
			allowableValues = "absolute (ABS), relative (REL)")
	private String perturbType;
	
	@ApiModelProperty(value = "Shock Value", required = true)
	private BigDecimal shockValue;

	/**
	 * Cap and floor are optional and stay null unless set; nothing here checks that the floor is
	 * below the cap.
	 */
	@ApiModelProperty(value = "Cap that is applied post-shock")
	private BigDecimal cap;
	
	@ApiModelProperty(value = "Floor that is applied post-shock")
	private BigDecimal floor;
	
	/**
	 * Boxed Integer so that an absent horizon can be told apart from zero; fadeIn and fadeOut are
	 * independent and unchecked against each other.
	 */
	@ApiModelProperty(value = "Horizon in which the shock is fully turned on")
	private Integer fadeIn;
	
	@ApiModelProperty(value = "Horizon in which the shock starts to dissipate")
	private Integer fadeOut;

	

	public MSAConfigurationItemRep() {
		super();
	}

	public String getScenarioName() {
		return scenarioName;
	}

	/**
	 * The setter parameters carry other names than their fields, but each setter stores its
	 * argument unchanged into the field named in the getter.
	 */
	public void setScenarioName(String outputScenarioName) {
		this.scenarioName = outputScenarioName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String riskSourceName) {
		this.sourceName = riskSourceName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String riskSourceType) {
		this.sourceType = riskSourceType;
	}

	public String getPerturbType() {
		return perturbType;
	}

	public void setPerturbType(String shockType) {
		this.perturbType = shockType;
	}

	public BigDecimal getShockValue() {
		return shockValue;
	}

	public void setShockValue(BigDecimal shockValue) {
		this.shockValue = shockValue;
	}

	public BigDecimal getCap() {
		return cap;
	}

	public void setCap(BigDecimal cap) {
		this.cap = cap;
	}

	public BigDecimal getFloor() {
		return floor;
	}

	public void setFloor(BigDecimal floor) {
		this.floor = floor;
	}

	public Integer getFadeIn() {
		return fadeIn;
	}

	public void setFadeIn(Integer fadeIn) {
		this.fadeIn = fadeIn;
	}

	public Integer getFadeOut() {
		return fadeOut;
	}

	public void setFadeOut(Integer fadeOut) {
		this.fadeOut = fadeOut;
	}

}
