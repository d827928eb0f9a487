package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.dimensions.objs.RiskDimObject;
import com.ralnoro.risk.common.dimensions.types.RiskDimAnalysisType;

import java.util.Date;

/**
 * Common contract for every analysis object. Evaluation dates can be set either as a Date or as a
 * double, so implementations must keep the two forms consistent.
 */
public interface RiskDimAnalysis extends RiskDimObject {
	
	// evaluation date constraint
	static final int EVAL_DATE_OFF = 0;
	/**
	 * EVAL_DATE_OFF, EVAL_DATE_BASE and EVAL_DATE_CUSTOM are the values that getEvalState and
	 * setEvalState exchange. Keep them distinct, since callers compare against them directly.
	 */
	static final int EVAL_DATE_BASE = 1;
	static final int EVAL_DATE_CUSTOM = 2;
	
	/**
	 * The analysis type of this analytical object.
	 * 
	 * @return The analysis type
	 */
	RiskDimAnalysisType getAnalysisType();

	/**
	 * Get the array of variables to simulate in this analysis.
	 * 
	 * @return The array of variables to simulate in this analysis
	 */
	String[] getVarsToSim();
	
	/**
	 * Set the array of variables to simulate in this analysis
	 * 
	 * @param varsToSim The array of variables to simulate in this analysis
	 */
	void setVarsToSim(String[] varsToSim);
	
	/**
	 * Get the simulate P&L flag to use in this analysis.
	 * 
	 * @return The simulate P&L flag to use in this analysis
	 */
	boolean getSimulatePL();
	
	/**
	 * Set the simulate P&L flag to use in this analysis
	 * 
	 * @param simulatePL The simulate P&L flag to use in this analysis
	 */
	void setSimulatePL(boolean simulatePL);
	
	/**
	 * Get the simulate CE flag to use in this analysis.
	 * 
	 * @return The simulate CE flag to use in this analysis
	 */
	boolean getSimulateCE();
	
	/**
	 * Set the simulate  CE flag to use in this analysis
	 * 
	 * @param simulateCE The simulate  CE flag to use in this analysis
	 */
	void setSimulateCE(boolean simulateCE);
	
	/**
	 * Get the simulate RET flag to use in this analysis.
	 * 
	 * @return The simulate RET flag to use in this analysis
	 */
	boolean getSimulateRET();
	
	/**
	 * Set the simulate RET flag to use in this analysis
	 * 
	 * @param simulateRET The simulate RET flag to use in this analysis
	 */
	void setSimulateRET(boolean simulateRET);
	
	/**
	 * Get the simulate negative exposure flag to use in this analysis.
	 * 
	 * @return The simulate negative exposure flag to use in this analysis
	 */
	boolean getSimulateNegExp();
	
	/**
	 * Set the simulate negative exposure flag to use in this analysis
	 * 
	 * @param simulateNegExp The simulate negative exposure flag to use in this analysis
	 */
	void setSimulateNegExp(boolean simulateNegExp);
	
	/**
	 * Get the simulation date to be used in this analysis
	 * 
	 * @return The simulation date to be used in this analysis
	 */
	Date getEvalDate();
	
	/**
	 * Set the simulation date to be used in this analysis
	 * 
	 * @param evalDate The simulation date to be used in this analysis
	 */
	void setEvalDate(Date evalDate);
	
	/**
	 * Set the simulation date to be used in this analysis
	 * 
	 * @param evalDate The simulation date to be used in this analysis
	 */
	void setEvalDate(double evalDate);
	
	/**
	 * Set the evaluation offset to be used in this analysis
	 * 
	 * @param evalDateOffset The evaluation offset to be used in this analysis
	 */
	void setEvalDateOffset(int evalDateOffset);
	
	/**
	 * Gets the evaluation date offset for this analysis
	 * 
	 * @return The evaluation date offset for this analysis
	 */
	int getEvalDateOffset();
	
	/**
	 * Returns one of the EVAL_DATE_* constants defined above.
	 */
	int getEvalState();
	
	/**
	 * Expects one of the EVAL_DATE_* constants. Plain int is the declared type, so nothing here
	 * enforces the range.
	 */
	void setEvalState(int evalState);
	
	/**
	 * Reports whether the analysis permits the EVAL_DATE_BASE state.
	 */
	boolean isEvalBaseDateAllowed();
		
	/**
	 * Reports whether a base evaluation offset may be used with this analysis.
	 */
	boolean isEvalBaseOffsetAllowed();
}
