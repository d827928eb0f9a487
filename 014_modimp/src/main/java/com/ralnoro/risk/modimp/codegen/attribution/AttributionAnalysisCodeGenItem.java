/*
 * Holds the code-generation settings for one attribution factor. The factor constructor classifies
 * the factor and derives its result cube, its cube name in the analysis run, whether it gets query
 * or analysis code generation, and whether portfolio data is distributed. Source factors from run1
 * or run2 each get a result cube named after the factor and query code generation. Run1-common and
 * logic factors each get one fixed-name cube. Every other factor goes into the shared "factors"
 * cube. The setters can override any derived value afterwards, while the is* checks near the end
 * read flags straight from the wrapped factor, so they need one to be set.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;

/**
 * Attribution Analysis Codegen object to store details of Factors/output variables/run1 and run2 common
 */

public class AttributionAnalysisCodeGenItem {

    /**
     * Stays null after the no-arg constructor; getName and getFactorType handle that, but the is*
     * delegates at the end of the class dereference it.
     */
    private AttributionFactorRep            factor = null;
    /**
     * Either the factor's own type or an override chosen by the constructor (run1Common, logic or
     * portfolio), so it can differ from getFactorType.
     */
    private AttributionItemType             codeGenItemType;
    private String                          label;
    /**
     * Defaults to 0 and is changed only through setOrder; the constructors never touch it.
     */
    private int                             order = 0;
    private String                          analysisRunCubeName;
    private String                          resultCubeName;
    private String                          cubeDescPath;
    private boolean                         queryCodeGen =false;
    private boolean                         analysisCodeGen = false;
    private boolean                         computedMethodSwap = false;
    /**
     * Starts as an empty string, so getComputedMethodCode returns "" rather than null until a
     * caller sets it.
     */
    private String                          computedMethodCode = "";
    private boolean                         distributePortfolio = false;
    private String                          outputScentransDsName;
    private boolean                         cleanCube=false;

    /**
     * Leaves the factor, label, cube names, type and data set name null and every flag false.
     */
    public AttributionAnalysisCodeGenItem(){
    }

    /**
     * Creates the codegen item for a factor and derives its cube names and item type
     *
     * @param factor AttributionFactorRep
     */
    public AttributionAnalysisCodeGenItem(AttributionFactorRep factor){
        // These defaults (analysis code generation on, query code generation off) hold for
        // non-source factors; the source branch below flips both.
        this.factor = factor;
        // The output data set name is the factor name in every branch; only a later setter changes
        // it.
        this.outputScentransDsName=factor.getName();
        this.queryCodeGen = false;
        this.analysisCodeGen = true;
        this.computedMethodSwap = factor.isComputedMethodFactor();
        this.label = factor.getLabel();

        // The source check is made first, so a factor that reports run1 or run2 is treated as a
        // source factor whatever its other flags say.
        if(factor.isRun1Factor() || factor.isRun2Factor()){
            // Source factors
            this.analysisRunCubeName = "";
            this.resultCubeName = factor.getName();
            this.codeGenItemType = factor.getType();
            this.queryCodeGen = true;
            this.analysisCodeGen = false;
            this.distributePortfolio = false;
            this.cleanCube=false;
        }else{
            // Non source factors

            // Result cubes are calculated based on factor/type
            // Source factors each have their own result cube, run1 common and logic each have own result cube.
            // Other non source factors are part of the factors cube.
            if (factor.isRun1CommonFactor()){
                // The cube name doubles as the result cube name, so the run cube and the result
                // cube are the same for these items.
                this.analysisRunCubeName = "run1_common";
                this.resultCubeName = this.analysisRunCubeName;
                // update codeGenItemType
                this.codeGenItemType = AttributionItemType.run1Common;
                this.distributePortfolio = true;
            }else if (factor.isLogicFactor()){
                this.analysisRunCubeName = "logic";
                this.resultCubeName = this.analysisRunCubeName;
                // update codeGenItemType
                this.codeGenItemType = AttributionItemType.logic;
                this.distributePortfolio = true;
            }else{
                // add to factors
                this.analysisRunCubeName = factor.getName();
                this.resultCubeName = "factors";
                // Portfolio factors keep the shared "factors" result cube but switch to the
                // portfolio item type and distribute portfolio data.
                if (factor.isPortfolioFactor()){
                    this.distributePortfolio = true;
                    this.codeGenItemType = AttributionItemType.portfolio;
                }else{
                    this.distributePortfolio = false;
                    this.codeGenItemType = factor.getType();
                }
            }
        }
    }

    public AttributionFactorRep getFactor(){
        return factor;
    }

    /**
     * Returns "" instead of failing when no factor is set, unlike the is* delegates below.
     */
    public String getName(){
        return factor == null ? "" : factor.getName();
    }

    public String getLabel(){
        return label;
    }

    /**
     * Returns the same field as getCodeGenItemType.
     */
    public AttributionItemType getType(){
        return codeGenItemType;
    }

    /**
     * Reports the wrapped factor's own type, not the possibly overridden code-generation type;
     * null when no factor is set.
     */
    public AttributionItemType getFactorType(){
        return factor==null ? null : factor.getType();
    }

    /**
     * Replaces only the factor; none of the values derived in the constructor are recomputed.
     */
    public void setFactor(AttributionFactorRep factor){
        this.factor = factor;
    }

    public int getOrder(){
        return order;
    }

    public void setOrder(int order){
        this.order = order;
    }

    public String getAnalysisRunCubeName(){
        return analysisRunCubeName;
    }

    public void setAnalysisRunCubeName(String cubeName){
        this.analysisRunCubeName = cubeName;
    }

    public String getCubeDescPath(){
        return this.cubeDescPath;
    }

    public void setCubeDescPath(String cubeDescPath){
        this.cubeDescPath = cubeDescPath;
    }

    public boolean isQueryCodeGen(){
        return this.queryCodeGen;
    }

    public void setQueryCodeGen(boolean queryCodeGen){
        this.queryCodeGen = queryCodeGen;
    }

    public boolean isAnalysisCodeGen(){
        return this.analysisCodeGen;
    }

    public void setAnalysisCodeGen(boolean analysisCodeGen){
        this.analysisCodeGen = analysisCodeGen;
    }

    public boolean isComputedMethodSwap(){
        return this.computedMethodSwap;
    }

    public void setComputedMethodSwap(boolean computedMethodSwap){
        this.computedMethodSwap = computedMethodSwap;
    }

    public boolean isCleanCube(){
        return this.cleanCube;
    }

    public void setCleanCube(boolean cleanCube){
        this.cleanCube = cleanCube;
    }

    public String getOutputScentransDsName(){
        return this.outputScentransDsName;
    }

    public void setOutputScentransDsName(String outputScentransDsName){
        this.outputScentransDsName = outputScentransDsName;
    }

    public AttributionItemType getCodeGenItemType(){
        return this.codeGenItemType;
    }

    public void setCodeGenItemType(AttributionItemType codeGenItemType){
        this.codeGenItemType = codeGenItemType;
    }

    public String getResultCubeName(){
        return this.resultCubeName;
    }
    
    public void setResultCubeName(String resultCubeName){
        this.resultCubeName = resultCubeName;
    }

    public boolean isDistributePortfolio(){
        return this.distributePortfolio;
    }

    public void setDistributePortfolio(boolean distributePortfolio){
        this.distributePortfolio = distributePortfolio;
    }

    /**
     * This check and the ones after it ask the factor directly, not the derived fields, and need a
     * non-null factor.
     */
    public boolean isLogic() {
        return getFactor().isLogicFactor();
    }

    public boolean isRun1Common() {
        return getFactor().isRun1CommonFactor();
    }

    public boolean isPortfolio() {
        return getFactor().isPortfolioFactor();
    }

    public boolean isRiskDataObject() {
        return getFactor().isRiskDataFactor();
    }

    public boolean isComputedMethod() {
        return  getFactor().isComputedMethodFactor();
    }

    public boolean isComputedMethodOnly() {
        return getFactor().isComputedMethodFactorOnly();
    }

	/**
	 * For computational factors, return the computational methods code that needs
	 * to be generated in this function set function
	 *
	 * @return computedMethodCode
	 */
	public String getComputedMethodCode() {
		return this.computedMethodCode;
	}

    /**
	 * For computational factors, set the computational methods code that needs to be
	 * generated in this function set function
	 */
	public void setComputedMethodCode(String computedMethodCode) {
        this.computedMethodCode = computedMethodCode;
	}
}
