package com.ralnoro.risk.modimp.codegen.util;

/**  
 * Provides the SAS librefs used by the generated code (across the job and among the support code).
 * <P>
 * Each libref has a getter and setter, so a subclass or caller can override a single libref
 * without changing the rest of the code generation.
 */
public class CodeGenLibrefs 
 {
	/**
	 * Increments the shared counter and returns the next generated libref.
	 * This is only used for the gen time libs.
	 */
	protected static synchronized String genLibName() 
	 {
		// The counter is static and shared by all instances, so every new instance takes two fresh
		// names.
		libNum++;
		String name = "_m" + libNum;
		// Start over at 1 once the name would exceed the 8 character libref limit.
		if (name.length() > 8) {
			// With a two-character prefix the reset happens when libNum reaches 1000000, since
			// "_m1000000" is 9 characters; the name is then rebuilt from the reset value, so "_m1"
			// comes back.
			libNum = 1;
		}
		name = "_m" + libNum;
		return name;
	 }
	
	/**
	 * Declared after genLibName but initialized before the instance fields below use it, because
	 * static initialization runs first.
	 */
	protected static int libNum = 0;
	protected String baseOutputLibname = "mipjob";
	protected String generatedDataLibname = "mipdata"; 
	
	/**
	 * Each construction calls genLibName twice, so the output and data librefs of one instance
	 * always get different names, for example "_m1" and "_m2".
	 */
	protected String genTimeOutputLibname = genLibName();
	protected String genTimeDataLibname = genLibName();

	protected String summaryReportLibname = "mi_sout";
	protected String resultsLibname = "miprslt";
	/**
	 * Shares its default with resultsLibname, so both point to the same libref until one of them
	 * is set.
	 */
	protected String hpExportLibname = "miprslt";
	protected String portfolioDataLibname = "mipport";   
	protected String economicDataLibname = "mipecon";
	protected String riskEnvironmentLibname = "mipenv";
	protected String logLibname = "miplogs";
	protected String summaryReportCfgLibname = "mipcfg";		
	

	
	/**
	 * All defaults come from the field initializers; the gen time librefs are taken from the
	 * shared counter here.
	 */
	public CodeGenLibrefs() { /* Empty  Base Constructor */ }	
	
	/** The general model output directory libref. */
	public String getOutputLibname() 
	 { return baseOutputLibname; }

	public void setOutputLibname(String outputLibname) 
	 { this.baseOutputLibname = outputLibname; }

	public String getGeneratedDataLibname() 
	 { return generatedDataLibname; }
	
	public void setGeneratedDataLibname(String outputLibname) {
		this.generatedDataLibname = outputLibname;
	 }

	
	public String getLogLibname() 
	 { return logLibname; }
	
	public void setLogLibname(String libnameLog) 
	 { this.logLibname = libnameLog; }
	
	public String getResultsLibname()
	 { return resultsLibname; }
	
	
	public void setResultsLibname(String outputLibname) {
		this.resultsLibname = outputLibname;
	 }
	
	
	/** MI_SOUT */
	public String getSummaryReportLibname() 
	 { return summaryReportLibname; }
	
	public void setSummaryReportLibname(String libnameOutputSum)
	 { this.summaryReportLibname = libnameOutputSum; }
	
	
	public String getPortfolioDataLibname()
	 { return portfolioDataLibname; }
	
	public void setPortfolioDataLibname(String libnamePortfolio)
	 { this.portfolioDataLibname = libnamePortfolio; }
	
	public String getEconomicDataLibname()
	 { return economicDataLibname; }
	
	public void setEconomicDataLibname(String libnameEcon)
	 { this.economicDataLibname = libnameEcon; }
	
	public String getEnvLibname()
	 { return riskEnvironmentLibname; }
	
	public void setEnvLibname(String libnameEnv)
	 { this.riskEnvironmentLibname = libnameEnv; }

	public String getHpExportLibname() {
		return hpExportLibname;
	}

	public void setHpExportLibname(String hpExportLibname) {
		this.hpExportLibname = hpExportLibname;
	}
	
	/**
	 * There is no setter, so the gen time librefs keep the names generated at construction.
	 */
	public String getGenTimeOutputLibname() {
		return genTimeOutputLibname;
	}

	
	public String getGenTimeDataLibname() {
		return genTimeDataLibname;
	}
	
	public String getsummaryReportCfgLibname() {
		return summaryReportCfgLibname;
	}


	public void setsummaryReportCfgLibname(String summaryReportCfgLibname) {
		this.summaryReportCfgLibname = summaryReportCfgLibname;
	 }
	
 }
