package com.ralnoro.risk.modimp.services.attribution.rep;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The Class DataColumnsRep.
 */
public class DataColumnsRep {
    
    
    /** The portfolio columns. */
    @ApiModelProperty(value = "Portfolio columns", readOnly = true)
    private List<String> portfolioColumns;

    /** The mitigation columns. */
    @ApiModelProperty(value = "Mitigation columns", readOnly = true)
    private List<String> mitigationColumns;
    

    /** The counterparty columns. */
    @ApiModelProperty(value = "Counterparty columns", readOnly = true)
    private List<String> counterpartyColumns;

    /**
     * Gets the portfolio columns.
     *
     * @return the portfolioColumns
     */
    public List<String> getPortfolioColumns() {
        return portfolioColumns;
    }

    /**
     * Sets the portfolio columns.
     *
     * @param portfolioColumns the portfolio columns
     */
    public void setPortfolioColumns(List<String> portfolioColumns) {
        this.portfolioColumns = portfolioColumns;
    }

    /**
     * Gets the mitigation columns.
     *
     * @return the mitigation columns
     */
    public List<String> getMitigationColumns() {
        return mitigationColumns;
    }
    
    /**
     * Sets the mitigation columns.
     *
     * @param mitigationColumns the mitigation columns
     */
    public void setMitigationColumns(List<String> mitigationColumns) {
        this.mitigationColumns = mitigationColumns;
    }

    /**
     * Gets the counterparty columns.
     *
     * @return the counterparty columns
     */
    public List<String> getCounterpartyColumns() {
        return counterpartyColumns;
    }

    /**
     * Sets the counterparty columns.
     *
     * @param counterpartyColumns the new counterparty columns
     */
    public void setCounterpartyColumns(List<String> counterpartyColumns) {
        this.counterpartyColumns = counterpartyColumns;
    }

}
