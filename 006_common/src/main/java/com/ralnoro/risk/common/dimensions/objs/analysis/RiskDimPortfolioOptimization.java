/*
 * Describes a portfolio optimization on top of the common analysis. It holds a simulation name,
 * strings for the objective, constraints, bounds and linear constraints, and horizon, constraint
 * and element-count arrays.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

public interface RiskDimPortfolioOptimization extends RiskDimAnalysis {
    String getSimulationName();
    void setSimulationName(String simulationName);

    String getVarType();
    void setVarType(String varType);

    String getObjective();
    void setObjective(String objective);

    String getSubjectTo();
    void setSubjectTo(String subjectTo);

    String getBounds();
    void setBounds(String bounds);

    String getLinCon();
    void setLinCon(String linCon);
    
    int[] getHorizons();
    void setHorizons(int[] horizons);

    double[] getConstraints();
    void setConstraints(double[] constraints);
    /**
     * This and resetNelementsFromHorizons take the horizons as their input, so setHorizons has to
     * come first for them to see new horizons.
     */
    void resetConstraintsFromHorizons();
    
    int[] getNelements();
    void setNelements(int[] nelements);
    void resetNelementsFromHorizons();

    boolean isDropMissingCells();
    void setDropMissingCells(boolean dropMissingCells);
}
