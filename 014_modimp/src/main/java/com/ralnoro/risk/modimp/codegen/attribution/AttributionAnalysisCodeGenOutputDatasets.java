/*
 * Adds dataset names for the common portfolio of each source run to the general code-generation
 * output datasets, and picks one of them by source.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;

/**
 * Attribution Analysis specific output datasets.
 *
 */
public class AttributionAnalysisCodeGenOutputDatasets extends CodeGenOutputDatasets {

    protected String run1CommonPortfolioDS = "run1_common_portfloio";
    protected String run2CommonPortfolioDS = "run2_common_portfolio";

    public String getRun1CommonPortfolioDS(){
        return run1CommonPortfolioDS;
    }

    public void setRun1CommonPortfolioDS(String run1CommonPortfolioDS){
        this.run1CommonPortfolioDS = run1CommonPortfolioDS;
    }

    public String getRun2CommonPortfolioDS(){
        return run2CommonPortfolioDS;
    }

    public void setRun2CommonPortfolioDS(String run2CommonPortfolioDS){
        this.run2CommonPortfolioDS = run2CommonPortfolioDS;
    }

    /**
     * Any source other than run1 or run2, including null, yields an empty string.
     */
    public String getCommonPortfolioDS(AttributionAnalysisSource source){
        if(source == AttributionAnalysisSource.run1){
            return this.run1CommonPortfolioDS;
        }

        if(source == AttributionAnalysisSource.run2){
            return this.run2CommonPortfolioDS;
        }

        return "";
    }
}
