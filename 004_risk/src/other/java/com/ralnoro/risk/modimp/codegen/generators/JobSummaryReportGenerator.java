/*
 * Appends one %rskmimpl_report_driver call to the caller's SAS code. Its named parameters come
 * from the librefs, the output location, the current session user and the given portfolio values.
 * A config summary is recorded before the call text is built.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.text.Message;

public class JobSummaryReportGenerator extends CodeGenBaseHelper {

	public JobSummaryReportGenerator( CodeGenContext cgContext, boolean debugOn ) {
		super( cgContext, debugOn );
	}

	/**
	 * Always returns true. The author is read from the user of the current RiskSessionHolder
	 * session.
	 */
	public boolean generateSummaryReport(CodeGenLibrefs librefs, OutputLocation outputLocation, String portfolioName, String portfolioVarKey, 
		StringBuilder sasCode ) {
		
		// Get report values
		String pdfName = "MIPExecutionSummary.pdf";
		String pdfConfigDs = librefs.getsummaryReportCfgLibname() + "."+ "jobsummaryrptcfg";
		String summaryPdf = outputLocation.getCodeExecutionSummaryReportFilePath();
		String createBy = RiskSessionHolder.getSession().getUser().getName();
		// These are SAS macro variable references written as-is, so SAS resolves them when the
		// generated code runs, not here.
		String timeStart = "&job_start_time";
		String timeFinish = "&job_end_time";
		String dataLib = librefs.getGeneratedDataLibname();
		String outLib = librefs.getOutputLibname();
		String resultLib = librefs.getResultsLibname();
		String portfolioLib = librefs.getPortfolioDataLibname();
		
		// Config data and the debug logging...
		ConfigEntry[] config = { 
				new ConfigEntry( ConfigEntryKeys.JOB_SUMMARY_REPORT_NM, pdfName ),
				new ConfigEntry( ConfigEntryKeys.JOB_SUMMARY_REPORT_PATH, pdfName ) };
			recordConfigDataSummary( CodeGenSteps.cgSummaryB.getMessage(), config );

		// Build code
		String indent = "         ";
		String macroFmt = 
			 "\n%rskmimpl_report_driver(\n" 
			+indent+"REPORT_DS={0},\n" 
			+indent+"REPORT_FILE={1},\n"
			+indent+"AUTHOR=%nrbquote(%nrstr({2})),\n" 
			+indent+"Product_var={3},\n" 
			+indent+"_TIME_START_={4},\n"
			+indent+"_TIME_FINISH_={5},\n" 
			+indent+"DATA_LIB={6},\n" 
			+indent+"OUT_LIB={7},\n" 
			+indent+"RESULTS_LIB={8},\n"
			+indent+"PORTFOLIO_LIB={9},\n" 
			+indent+"PORTFOLIO_DS={10});\n";

		// Placeholders are positional: {0} receives pdfConfigDs and {10} receives portfolioName.
		// The author is masked first because it is wrapped in %nrbquote(%nrstr(...)) in the
		// template.
		String macro = Message.format(macroFmt, new Object[]{
				pdfConfigDs, summaryPdf, maskForNrstr(createBy), portfolioVarKey, timeStart, timeFinish, dataLib, outLib, resultLib, portfolioLib, portfolioName });
		sasCode.append( macro );

		return true;
	}

	/**
	 * Prefixes quotes, parentheses and percent signs with % so they stay literal inside %nrstr().
	 */
	private static String maskForNrstr(String text) {
		// Example: "O'Neil (x)" becomes "O%'Neil %(x%)"; in the replacement the % is literal and
		// $1 is the matched character.
		return text.replaceAll("(['\"()%])", "%$1");
	}

}
