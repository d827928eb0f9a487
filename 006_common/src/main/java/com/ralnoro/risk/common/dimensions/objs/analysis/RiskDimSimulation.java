package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.dimensions.types.RiskDimGeneratorType;

import java.util.Date;
import java.util.List;

/**
 * Base contract for every simulation: inputs, horizons, draw count, seed and stress settings.
 */
public interface RiskDimSimulation extends RiskDimAnalysis {
	/**
	 * Gets the input dataset names to be used in this simulation.
	 * 
	 * @return The input dataset names to be used in this simulation
	 */
	List<String> getInputDSList();
	
	/**
	 * Sets the input dataset names to be used in this simulation.
	 * 
	 * @param inputDS The input dataset names to be used in this simulation
	 */
	void setInputDSList(List<String> inputDS);
	
	/**
	 * Get the project interval/horizon of this simulation analysis
	 * 
	 * @return The project interval/horizon of this simulation analysis
	 */
	String getInterval();
	
	/**
	 * Set the project interval to run this simulation for.
	 * 
	 * @param interval The project interval to run this simulation for
	 */
	void setInterval(String interval);
	
	/**
	 * Gets the generator names to be used in this simulation
	 * 
	 * @return The generator names to be used in this simulation
	 */
	String getGenerator();
	
	/**
	 * Gets the generator type to be used in this simulation
	 * 
	 * @return The generator type to be used in this simulation
	 */
	RiskDimGeneratorType getGeneratorType();
	
	/**
	 * Sets the generator type for this simulation.
	 * 
	 * @param generatorType The generator type for this simulation
	 */
	void setGeneratorType(RiskDimGeneratorType generatorType);
	
	/**
	 * Gets the different horizons of this simulation analysis.
	 * 
	 * @return The different horizons of this simulation analysis
	 */
	int[] getHorizons();
	
	/**
	 * Sets the different horizons of this simulation analysis.
	 * 
	 * @param horizons The different horizons of this simulation analysis
	 */
	void setHorizons(int[] horizons);
	
	/**
	 * Gets the number of draw for this simulation.
	 * 
	 * @return The number of draw for this simulation
	 */
	int getNDraw();
	
	/**
	 * Sets the number of draw to be used in this simulation.
	 * 
	 * @param nDraw The number of draw to be used in this simulation
	 */
	void setNDraw(int nDraw);
	
	/**
	 * Gets the approximation tolerance stress of this simulation.
	 * 
	 * @return The approximation tolerance stress of this simulation
	 */
	long getStress();
	
	/**
	 * Sets the approximation tolerance stress to be used in this simulation.
	 * 
	 * @param stress The approximation tolerance stress to be used in this simulation
	 */
	void setStress(long stress);
	
	/**
	 * Gets the seed of this simulation.
	 * 
	 * @return The seed of this simulation
	 */
	int getSeed();
	
	/**
	 * Sets the seed to be used in this simulation.
	 * 
	 * @param seed The seed to be used in this simulation
	 */
	void setSeed(int seed);
	
	/**
	 * Gets the parameter generation stress of this simulation.
	 * 
	 * @return The parameter generation stress of this simulation
	 */
	double getParmsStress();
	
	/**
	 * Sets the parameter generation stress to be used in this simulation.
	 * 
	 * @param parmsStress The parameter generation stress to be used in this simulation
	 */
	void setParmsStress(double parmsStress);
		
	/**
	 * Gets the conditional risk factors used for this perturbation.
	 * 
	 * @return the conditional risk factors used for this perturbation
	 */
	String[] getConditionalFactors();
	
    /**
     * Gets the marginal risk factors used for this perturbation.
     * 
     * @return the marginal risk factors used for this perturbation
     */
    String[] getMarginalFactors();

    /**
     * Sets the conditional risk factors used for this perturbation.
     *
     * @param conditionalFactors The array of conditional risk factors
     */
    void setConditionalFactors(String[] conditionalFactors);

    /**
     * Sets the marginal risk factors used for this perturbation.
     *
     * @param marginalFactors The array of marginal risk factors
     */
    void setMarginalFactors(String[] marginalFactors);

    /**
	 * The adjust missing value definitions of this analysis object
	 * 
	 * @return The adjust missing value definitions of this analysis object
	 */
	boolean noAdjustMis();
	
	/**
	 * Returns the adjust missing value definitions of this analysis object
	 * for communication purposes.
	 * 
	 * @return The adjust missing value definitions of this analysis object
	 * serialized for communication purposes.
	 */
	String getAdjustMis();
	
	/**
	 * Sets the adjust missing value definitions in this analysis object.
	 * 
	 * @param adjustMis The adjust missing value definitions in this analysis object
	 */
	void setAdjustMis(String adjustMis);
	
	/**
	 * Sets the adjust missing value definitions of this analysis object
	 * with a boolean flag.
	 * 
	 * @param adjustMis The value to set.
	 */
	void setAdjustMis(boolean adjustMis);
	
	/**
	 * Simulation date.
	 * 
	 * @return Simulation date
	 */
	@Override
	Date getEvalDate();
	
	/**
	 * Set simulation date.
	 * 
	 * @param evalDate Simulation date
	 */
	@Override
	void setEvalDate(Date evalDate);
	
	/**
	 * Set evaluation date offset.
	 * 
	 * @param evalDateOffset Evaluation date offset
	 */
	@Override
	void setEvalDateOffset(int evalDateOffset);
	
	/**
	 * Gets evaluation date offset.
	 * 
	 * @return The evaluation date offset
	 */
	@Override
	int getEvalDateOffset();
	
    /**
     * Alpha levels are passed as a raw double array, and this interface does not constrain their
     * range.
     */
    void setAlphas(double[] alphas);
    
    double[] getAlphas();
}
