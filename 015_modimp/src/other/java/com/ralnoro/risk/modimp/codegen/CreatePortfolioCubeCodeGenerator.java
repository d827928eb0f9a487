package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Generates the code necessary to create portfolio cubes
 */
public class CreatePortfolioCubeCodeGenerator extends RunInstanceRiskCodeGenerator {
	private Logger log = Logger.getLogger(getClass());

	public CreatePortfolioCubeCodeGenerator(RunInstanceCodeGenSpec spec, GridConfigurationService gridConfigurationService,
			                                CodeGenContext cgContext) {
		// Only the spec, grid service and context are needed to generate cube code.
		super(null, null, null, null, spec, null, gridConfigurationService, cgContext);
		setCubeType("PORTFOLIO");
	}

	@Override
	protected String getHeaderText() throws Exception {
		String header = super.getHeaderText();

		//Program details
		String format = Messages.getString("code_gen.portfolio_cube.program.header.details.fmt.txt");
		// English locale keeps month abbreviations like 05JAN2024 readable by SAS whatever the
		// server locale.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH); //Dates in SAS are formatted in this 
		                                                                         //fashion always
		String datestr = sdf.format(spec.getRunAsOfDate());
		String gridNNodes = null; //Will be "ALL" if the configured value is empty

		Integer gridThreads = null;
		
		//To make sure that whatever to user specifies from the UI is preserved
		gridNNodes = spec.getNumberNodes();
		if (isEmpty(gridNNodes)) {
			try
	        {
	        	gridNNodes = gridConfigurationService.getGridNNodes();
	        	// "ALL" asks for every grid node when neither the spec nor the configuration gives
	        	// a count.
	        	if (isEmpty(gridNNodes)) gridNNodes = "ALL"; //Macro val for all nodes
	        }
	        catch(Exception ex)
	        {
	        	log.error("Failed to retrieve grid node number. " + ex.getMessage(), ex);
	        	// An empty node count is used after a lookup failure so the header still renders.
	        	gridNNodes = "";
	        }
		}

		gridThreads = spec.getNumberThreads();
		// The configured value is used when the spec has no thread count or the spec
		// value is zero or negative.
		if(gridThreads == null || gridThreads.intValue() <= 0) {
			try {
				gridThreads = gridConfigurationService.getGridNThreads();
			} catch(Exception ex) {
				log.error("Failed to retrieve grid thread number. " + ex.getMessage(), ex);
			}
		}

		String details = Message.format(format,
		                         new Object[]{spec.getPortfolioDataName(),
		                         getCounterpartyDatasetName(),
		                         getMitigationDatasetName(),
		                         datestr,
		                         gridNNodes,
		                         gridThreads,
		                         getOutputDirectories().getOutputCodeSectionDirPath()});
		return header + "\n" + details;
	}

	@Override
	protected boolean writeEconomicData(StringBuilder writeInto, StringBuilder sasJobs) {
		//Economic data is not needed for portfolio to be created
		return false;
	}

	@Override
	protected String generateProcCompileCode() {
		//Proc compile is not needed for cube portfolio gen
		return "";
	}

	@Override
	protected String generatedModelGroupMappingCode() {
		return "";
	}

	@Override
	protected String generatedProjectCode() throws Exception {
		return "";
	}
	@Override
	public boolean generateHPRiskCodeWithLua(StringBuilder code, StringBuilder sasJobs, CodeGenHPRiskInput options,
	        List<CodeGenError> errors) throws Exception  {
		//Build the code
		HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), gridConfigurationService, isDebugOn(),
				hasPreExecutionProgram());
		
		cg.setCodeGenerationErrors(errors);
		//Economic datasets not needed for cube building generation
		options.setEconDatasets(null);
		// Distributes the portfolio rather than running the full risk flow.
		boolean success = cg.generateHPRiskCodeDistributePortfolio(code, null, options);

		//Record the portfolio gen code
		cg.recordHPRiskUIDetails(sasJobs, options, null, getCubeType());

		return success;

	}
	
	@Override
	protected String generateSummaryMacroCode() {
		return "";
	}
}
