package com.ralnoro.risk.modimp.codegen.util;

/**
 * This class holds the SAS librefs used in generated code, and each default can be replaced
 * through its setter. Values are stored as given, with no check on SAS libref naming rules.
 */
public class CodeGenLibrefs {

    private String baseOutputLibname = "mipjob";
    private String generatedDataLibname = "mipdata";
    private String summaryReportLibname = "miprprt";
    /**
     * The results and HP export librefs share the default "miprslt". Changing one setter does not
     * change the other.
     */
    private String resultsLibname = "miprslt";
    /**
     * This libref is kept separate from resultsLibname so HP export output can be pointed
     * elsewhere without moving the results.
     */
    private String hpExportLibname = "miprslt";
    private String portfolioDataLibname = "mipport";
    private String economicDataLibname = "mipecon";
    private String econSimulationDataLibname = "mipsim";
    private String counterpartyDataLibname = "mipcpty";
    private String cashflowDataLibname = "mipcf"; 
    private String mitigatinDataLibname = "mipmit";
    private String customDataLibname = "mipcust";
    private String riskEnvironmentLibname = "mipenv";
    private String logLibname = "miplogs";
    private String summaryReportCfgLibname = "mipcfg";

    /**
     * @return the baseOutputLibname
     */
    public String getOutputLibname() {
        return baseOutputLibname;
    }

    /**
     * @param outputLibname
     *            the baseOutputLibname to set
     */
    public void setOutputLibname(String outputLibname) {
    	this.baseOutputLibname = outputLibname;
    }

    /**
     * @return the generatedDataLibname
     */
    public String getGeneratedDataLibname() {
        return generatedDataLibname;
    }

    /**
     * @param outputLibname
     *            the generatedDataLibname to set
     */
    public void setGeneratedDataLibname(String outputLibname) {
    	this.generatedDataLibname = outputLibname;
    }

    /**
     * @return the logLibname
     */
    public String getLogLibname() {
        return logLibname;
    }

    /**
     * @param libnameLog
     *            the logLibname to set
     */
    public void setLogLibname(String libnameLog) {
        this.logLibname = libnameLog;
    }

    /**
     * @return the resultsLibname
     */
    public String getResultsLibname() {
        return resultsLibname;
    }

    /**
     * @param outputLibname
     *            the resultsLibname to set
     */
    public void setResultsLibname(String outputLibname) {
        this.resultsLibname = outputLibname;
    }

    /**
     * @return the summaryReportLibname
     */
    public String getSummaryReportLibname() {
        return summaryReportLibname;
    }

    /**
     * @param libnameOutputSum
     *            the summaryReportLibname to set
     */
    public void setSummaryReportLibname(String libnameOutputSum) {
        this.summaryReportLibname = libnameOutputSum;
    }

    /**
     * @return the portfolioDataLibname
     */
    public String getPortfolioDataLibname() {
        return portfolioDataLibname;
    }

    /**
     * @param libnamePortfolio
     *            the portfolioDataLibname to set
     */
    public void setPortfolioDataLibname(String libnamePortfolio) {
        this.portfolioDataLibname = libnamePortfolio;
    }

    /**
     * @return the economicDataLibname
     */
    public String getEconomicDataLibname() {
        return economicDataLibname;
    }

    /**
     * @param libnameEcon
     *            the economicDataLibname to set
     */
    public void setEconomicDataLibname(String libnameEcon) {
        this.economicDataLibname = libnameEcon;
    }

    /**
     * @return the econSimulationDataLibname
     */
    public String getEconSimulationDataLibname() {
        return econSimulationDataLibname;
    }

    /**
     * @param libnameStoch
     *            the econSimulationDataLibname to set
     */
    public void setEconSimulationDataLibname(String libnameStoch) {
        this.econSimulationDataLibname = libnameStoch;
    }

    /**
     * @return the riskEnvironmentLibname
     */
    public String getEnvLibname() {
        return riskEnvironmentLibname;
    }
    
    /**
     * @param libnameEnv
     *            the riskEnvironmentLibname to set
     */
    public void setEnvLibname(String libnameEnv) {
        this.riskEnvironmentLibname = libnameEnv;
    }

    /**
     * @return the hpExportLibname
     */
    public String getHpExportLibname() {
        return hpExportLibname;
    }

    /**
     * @param hpExportLibname
     *            the hpExportLibname to set
     */
    public void setHpExportLibname(String hpExportLibname) {
        this.hpExportLibname = hpExportLibname;
    }

    /**
     * @return the summaryReportCfgLibname
     */
    public String getsummaryReportCfgLibname() {
        return summaryReportCfgLibname;
    }

    /**
     * @param summaryReportCfgLibname
     *            the summaryReportCfgLibname to set
     */
    public void setsummaryReportCfgLibname(String summaryReportCfgLibname) {
        this.summaryReportCfgLibname = summaryReportCfgLibname;
    }


	/**
	 * @param counterpartyDataLibname the counterpartyDataLibname to set
	 */
	public void setCounterpartyDataLibname(String counterpartyDataLibname) {
		this.counterpartyDataLibname = counterpartyDataLibname;
	}

	/**
	 * @return the counterpartyDataLibname
	 */
	public String getCounterpartyDataLibname() {
		return counterpartyDataLibname;
	}

	/**
	 * @param cashflowDataLibname the cashflowDataLibname to set
	 */
	public void setCashflowDataLibname(String cashflowDataLibname) {
		this.cashflowDataLibname = cashflowDataLibname;
	}

	/**
	 * @return the cashflowDataLibname
	 */
	public String getCashflowDataLibname() {
		return cashflowDataLibname;
	}

	/**
	 * @param mitigatinDataLibname the mitigatinDataLibname to set
	 */
	public void setMitigatinDataLibname(String mitigatinDataLibname) {
		this.mitigatinDataLibname = mitigatinDataLibname;
	}

	/**
	 * @return the mitigatinDataLibname
	 */
	public String getMitigatinDataLibname() {
		return mitigatinDataLibname;
	}

	/**
	 * @param customDataLibname the customDataLibname to set
	 */
	public void setCustomDataLibname(String customDataLibname) {
		this.customDataLibname = customDataLibname;
	}

	/**
	 * @return the customDataLibname
	 */
	public String getCustomDataLibname() {
		return customDataLibname;
	}

}
