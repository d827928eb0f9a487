/*
 * Declares a single risk factor variable: maturity value and unit, volatility, time scale, lag
 * time grid and measurement level. It also holds time grids, time grid dimensions and dimension
 * objects, which change through add and remove calls rather than setters. Finally, it lists
 * related risk factor variables and curves by name.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

import com.ralnoro.risk.common.dimensions.types.RiskDimVarMeasLevelType;

import java.util.List;

/**
 * This interface defines a RiskDimRiskFactorVariable definition object.
 * 
 */
public interface RiskDimRiskFactorVariable extends RiskDimRiskFactorVarBase {

	public double getMaturityValue();

	public void setMaturityValue(double dValue);

	public String getMaturityUnit();

	public void setMaturityUnit(String szValue);

	public String getVolatility();

	public void setVolatility(String szValue);

	public double getTimeScale();

	public void setTimeScale(double dValue);
	
	public String getLagTimeGrid();
	
	public void setLagTimeGrid(String szValue);

	public String[] getTimeGrids();

	/**
	 * Through this interface, time grids change only one at a time through add and remove calls.
	 * There is no setter for the whole array.
	 */
	public void addTimeGrid(String szValue);

	public void removeTimeGrid(String szValue);

	public String getTimeGridDimension(String szValue);

	public void addTimeGridDimension(String szTimeGrid, String szValue);

	public void removeTimeGridsDimension(String szValue);

	public RiskDimVarDimension[] getDimensions();

	public void addDimension(RiskDimVarDimension pDimension);

	public void removeDimension(String szName);

	public RiskDimVarMeasLevelType getMeasurementLevel();

	public void setMeasurementLevel(RiskDimVarMeasLevelType enType);
	
	public List<String> getRiskFactorVariables();
	
	public void setRiskFactorVariables(List<String> list);
	
	public List<String> getRiskFactorCurves();
	
	public void setRiskFactorCurves(List<String> list);
	
	/**
	 * There is no matching setter, so this flag is read-only through this interface.
	 */
	public boolean isSpotFX();

}
