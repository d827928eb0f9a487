package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Code generator for creating the portfolio cube.
 *
 */

public class CreatePortfolioCubeCodeGenerator extends RunInstanceRiskCodeGenerator {

	
	private Logger log = Logger.getLogger(this.getClass());
	
	
	/**
	 * Creates the generator with the cube type PORTFOLIO.
	 */
	public CreatePortfolioCubeCodeGenerator(RunInstanceCodeGenSpec spec, 
			GridConfigurationService gridConfigurationService,
			CodeGenContext cgContext) {
		// Only the spec, grid service and context are supplied; the other inputs of the parent are
		// null.
		super(null, null, null, null, spec, null, gridConfigurationService, cgContext);
		
		// The cube-type is PORTFOLIO.
		this.setCubeType("PORTFOLIO"); 
	}

	@Override
	protected String getHeaderText() throws Exception {
		String header = super.getHeaderText();
		String format = Messages.getString("code_gen.portfolio_cube.program.header.details.fmt");
		// English locale keeps month names fixed, e.g. "31DEC2020", whatever the server locale.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
		String datestr = sdf.format(this.spec.getRunAsOfDate());
		
		String gridNNodes = null;
		Integer gridThreads = null;
		gridNNodes = this.spec.getNumberNodes();
		if (isEmpty(gridNNodes)) {
			// Not set in the spec, ask the grid.
			try {
			   gridNNodes = this.gridConfigurationService.getGridNNodes();
			   if (isEmpty(gridNNodes)) {
				  // "ALL" is used when neither the spec nor the grid gives a node count; an empty
				  // value means the grid lookup failed.
				  gridNNodes = "ALL"; 
			   }
			} catch (Exception e) {
				log.error("Failed to retrieve grid node number. " +e.getMessage(), e );
				gridNNodes = "";
			}
		}
		
		// This is a number.
		gridThreads = this.spec.getNumberThreads();
		// A null thread count from the spec, or zero or less, asks the grid;
		// on failure the spec value stays.
		if (gridThreads == null || gridThreads <= 0) {
			try {
				gridThreads = this.gridConfigurationService.getGridNThreads();
			} catch (Exception e) {
				log.error("Failed to retrieve grid thread number. " +e.getMessage(), e );
			}
		}
		
		
		
		//  Add the additional parameters. 
		String details = Message.format(format, 
				new Object[] {
				// general
				this.getFullPortfolioDatasetName(),
				this.getFullCounterpartyDatasetName(), 
				this.getFullMitigationDatasetName(), 
				datestr,
				
				// hprisk settings.
				gridNNodes, gridThreads,
				// Code directory path.
   			    this.getOutputDirectories().getOutputCodeSectionDirPath()
				});
		return header + "\n" + details;
	}

	@Override
	protected boolean writeEconomicData(StringBuilder writeInto, StringBuilder sasJobs) {
		// The portfolio cube uses no economic data, so nothing is written.
		return false;
	}

	@Override
	protected String generateModelGroupCode() {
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
	public boolean generateHPRiskCodeWithLua(StringBuilder writeInto, StringBuilder sasJobs, CodeGenHPRiskInput options, List<CodeGenError> errors) throws Exception {

		HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(super.getCodeGenContext(), this.gridConfigurationService, this.isDebugOn(), this.hasPreExecutionProgram());
		cg.setCodeGenerationErrors(errors);
		
		// No economic datasets for the portfolio cube.
		options.setEconDatasets(null);

		// The second argument is passed as null, so no separate job text is collected.
		boolean success = cg.generateHPRiskCodeDistributePortfolio(writeInto,null, options);
		return success;
	}
	

	@Override
	protected String generateSummaryMacroCode() {
		return "";
	}


}
