package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.RiskException;

import java.util.Date;

/**
 * Historical simulation over a start and end date window. Each date can be set as a Date or as a
 * double.
 */
public interface RiskDimHistoricalSimulation extends RiskDimSimulation {
	/**
	 * Gets the allow overlap simulation flag value to be used in this simulation.
	 * 
	 * @return The allow overlap simulation flag to be used in this simulation
	 */
	int getOverlap();
	
	/**
	 * Sets the allow overlap simulation flag value to be used in this simulation.
	 * 
	 * @param overlap The allow overlap simulation flag value to be used in this simulation
	 */
	void setOverlap(boolean overlap);
	
	/**
	 * Sets the allow overlap simulation flag value to be used in this simulation.
	 * 
	 * @param overlap The allow overlap simulation flag value to be used in this simulation
	 */
	void setOverlap(int overlap);
	
	/**
	 * Gets the start date for this historical simulation
	 * 
	 * @return the start date for this historical simulation
	 */
	Date getStartDate();
	
	/**
	 * Sets the start date for this historical simulation.
	 * 
	 * @param startDate The start date to be used in this simulation
	 */
	void setStartDate(Date startDate);
	
	/**
	 * Sets the start date for this historical simulation.
	 * 
	 * @param startDate The start date to be used in this simulation
	 */
	void setStartDate(double startDate);

	/**
	 * Gets the end date for this historical simulation
	 * 
	 * @return the end date for this historical simulation
	 */
	Date getEndDate();
	
	/**
	 * Sets the end date for this historical simulation.
	 * 
	 * @param endDate The end date to be used in this simulation
	 */
	void setEndDate(Date endDate);
	
	/**
	 * Sets the end date to be used in this simulation.
	 * 
	 * @param endDate The end date to be used in this simulation
	 */
	void setEndDate(double endDate);
	
	/**
	 * Attempts to save this object on the common metadata repository.
	 * @throws RiskException a risk-related error.
	 */
	public void save() throws RiskException;
}
