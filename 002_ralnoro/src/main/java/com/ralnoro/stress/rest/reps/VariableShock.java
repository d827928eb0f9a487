/*
 * Carries one variable shock as a REST representation: bookkeeping fields (id, scenario key, run
 * id, order, load flag) plus a shock definition described to Swagger through ApiModelProperty. The
 * string setters of the shock definition route their input through Utils.nonNullTrim. The numeric
 * setters store the given value directly. toString hands the whole object to Utils.toLogString.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.risk.scenarios.VariableType;
import com.ralnoro.stress.util.Utils;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

public class VariableShock  {

    private int id;
    private int scenarioKey; 
    /**
     * Boxed so it can stay null when no run is attached, whereas the int fields beside it default
     * to 0.
     */
    private Integer modelGroupRunId;
    private String liKey;  
    private int orderNum;
    
    /**
     * Starts false, and only an external call to setDataLoaded changes it; nothing in this class
     * sets it.
     */
    private boolean dataLoaded;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getScenarioKey() {
        return scenarioKey;
    }

    public void setScenarioKey(int scenarioKey) {
        this.scenarioKey = scenarioKey;
    }

    public Integer getModelGroupRunId() {
        return modelGroupRunId;
    }

    public void setModelGroupRunId(Integer modelGroupRunId) {
        this.modelGroupRunId = modelGroupRunId;
    }

    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }
    
    public boolean isDataLoaded() {
        return dataLoaded;
    }   
    
    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }
    
    
    
    
    @ApiModelProperty(value = "Shock name", required = true)
	private String shockName;
    @ApiModelProperty(value = "Item name to shock", required = true)
	private String sourceName;
    @ApiModelProperty(value = "Type of item to shock", required = true, allowableValues = "riskFactor")
	private String sourceType = Integer.toString(VariableType.SINGLE.getCode());
    @ApiModelProperty(value = "Type of shock", required = true , allowableValues = "absolute (ABS), relative (REL)")
	private String perturbType;
    @ApiModelProperty(value = "Shock Value", required = true)
	private BigDecimal shockValue;
    @ApiModelProperty("Cap that is applied post-shock")
	private BigDecimal cap;
    @ApiModelProperty("Floor that is applied post-shock")
	private BigDecimal floor;
    @ApiModelProperty("Horizon in which the shock is fully turned on")
	private Integer fadeIn;
    @ApiModelProperty("Horizon in which the shock starts to dissipate")
	private Integer fadeOut;
	
    public String getShockName() {
        return shockName;
    }

    public void setShockName(String shockName) {
        // Each string setter of the shock definition stores the result of Utils.nonNullTrim, not
        // the raw argument, so a getter may return something other than what was passed in.
        this.shockName = Utils.nonNullTrim(shockName);
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String varName) {
        this.sourceName = Utils.nonNullTrim(varName);
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String varType) {
        this.sourceType = Utils.nonNullTrim(varType);
    }

    public String getPerturbType() {
        return perturbType;
    }

    public void setPerturbType(String changeType) {
        this.perturbType = Utils.nonNullTrim(changeType);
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
    
    @Override
    public String toString() {
        // Logs the whole object, whereas the notification reps name the properties to include.
        return Utils.toLogString(this);
    }

}
