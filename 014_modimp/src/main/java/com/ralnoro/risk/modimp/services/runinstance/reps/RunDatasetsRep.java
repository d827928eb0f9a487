package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Input datasets.
 */
public class RunDatasetsRep {
    @ApiModelProperty(value = "Portfolio dataset")
    private BaseDataRep portfolio;
    /**
     * Economic is a library, while the other inputs are single data objects.
     */
    @ApiModelProperty(value = "Economic dataset")
    private LibraryRep economic;
    @ApiModelProperty(value = "Economic simulation dataset")
    private BaseDataRep economicSimulation;
    @ApiModelProperty(value = "Counterparty dataset")
    private BaseDataRep counterparty;
    @ApiModelProperty(value = "Mitigation dataset")
    private BaseDataRep mitigation;
    @ApiModelProperty(value = "Actuals dataset")
    private BaseDataRep actuals;
    /**
     * Each entry pairs a risk data object with its data. RiskDataMapRep equality takes the
     * dataset too, so entries that differ only in dataset stay apart.
     */
    @ApiModelProperty(value = "Datasets for risk data objects")
    private List<RiskDataMapRep> riskDataMaps;

    /**
     * @return the portfolio
     */
    public BaseDataRep getPortfolio() {
        // All inputs stay null until set; callers must treat each one as optional.
        return portfolio;
    }

    /**
     * @param portfolio the portfolio to set
     */
    public void setPortfolio(BaseDataRep portfolio) {
        this.portfolio = portfolio;
    }

    /**
     * @return the economic
     */
    public LibraryRep getEconomic() {
        return economic;
    }

    /**
     * @param economic the economic to set
     */
    public void setEconomic(LibraryRep economic) {
        this.economic = economic;
    }

    /**
     * @return the economicSimulation
     */
    public BaseDataRep getEconomicSimulation() {
        return economicSimulation;
    }

    /**
     * @param economicSimulation the economicSimulation to set
     */
    public void setEconomicSimulation(BaseDataRep economicSimulation) {
        this.economicSimulation = economicSimulation;
    }

    /**
     * @return the counterparty
     */
    public BaseDataRep getCounterparty() {
        return counterparty;
    }

    /**
     * @param counterparty the counterparty to set
     */
    public void setCounterparty(BaseDataRep counterparty) {
        this.counterparty = counterparty;
    }

    /**
     * @return the mitigation
     */
    public BaseDataRep getMitigation() {
        return mitigation;
    }

    /**
     * @param mitigation the mitigation to set
     */
    public void setMitigation(BaseDataRep mitigation) {
        this.mitigation = mitigation;
    }

    /**
     * @return the actuals
     */
    public BaseDataRep getActuals() {
        return actuals;
    }

    /**
     * @param actuals the actuals to set
     */
    public void setActuals(BaseDataRep actuals) {
        this.actuals = actuals;
    }

    /**
     * @return the riskDataMaps
     */
    public List<RiskDataMapRep> getRiskDataMaps() {
        return riskDataMaps;
    }

    /**
     * @param riskDataMaps the riskDataMaps to set
     */
    public void setRiskDataMaps(List<RiskDataMapRep> riskDataMaps) {
        this.riskDataMaps = riskDataMaps;
    }

}
