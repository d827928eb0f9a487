/*
 * Holds one item of a configuration package: the scenario and source names, the source variable
 * type, how and by how much the source is perturbed, fade-in and fade-out counts, and a cap and
 * floor. MSAConfigurationReader fills one instance per JSON item, and MSAConfiguration.toString
 * prints its fields. Every setter logs the new value at debug level.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import org.apache.log4j.Logger;

/**
 * A single scenario definition within an MSA configuration package.
 */
public class MSAConfigurationEntry  {
	/**
	 * Every setter uses this logger, and String.format renders a null argument as null, so logging
	 * a missing value does not throw.
	 */
	private static final Logger log = Logger.getLogger(MSAConfigurationEntry.class);

	/**
	 * When the reader fills these, both names are the empty string rather than null if the JSON
	 * key is absent.
	 */
	private String scenarioName;
	private String name;
    /**
     * Null when the key is absent or its integer code matches no VariableType.
     */
    private VariableType type;
    private PerturbType perturbType;
    /**
     * Wrapper types let a missing JSON key stay null instead of becoming zero.
     */
    private Double value;
    private Integer fadeIn;
    private Integer fadeOut;
    private Double cap;
    private Double floor;
  
    /**
     * Constructor.
     */
    public MSAConfigurationEntry() {

    }

    public String getScenarioName() {
    	return scenarioName;
    }
    
    public void setScenarioName(String scenarioName) {
    	this.scenarioName = scenarioName;
    	log.debug(String.format("Setting scenario name to %s",scenarioName));
    }
    
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
    	log.debug(String.format("Setting source name to %s", name));
	}
    
    public VariableType getType() {
        return type;
    }
    
    public void setType(VariableType type) {
        this.type = type;
		log.debug(String.format("Setting source type to %s",type));
    }
    
    public PerturbType getPerturbType() {
        return perturbType;
    }
    
    public void setPerturbType(PerturbType perturbType) {
        this.perturbType = perturbType;
		log.debug(String.format("Setting perturb type to %s",perturbType));
    }
    
    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
		log.debug(String.format("Setting shock value to %f", value));
    }
    
    public Integer getFadeIn() {
		return fadeIn;
	}
    
    public void setFadeIn(Integer fadeIn) {
		this.fadeIn = fadeIn;
		log.debug(String.format("Setting fade-in to %d",fadeIn));
	}
    
    public Integer getFadeOut() {
		return fadeOut;
	}
    
    public void setFadeOut(Integer fadeOut) {
		this.fadeOut = fadeOut;
		log.debug(String.format("Setting fade-out to %d",fadeOut));
	}
    
    public Double getCap() {
		return cap;
	}
    
    public void setCap(Double cap) {
		this.cap = cap;
		log.debug(String.format("Setting cap to %f",cap));
	}
    
    public Double getFloor() {
		return floor;
	}
    
    public void setFloor(Double floor) {
		this.floor = floor;
		log.debug(String.format("Setting floor to %f",floor));
	}
}
