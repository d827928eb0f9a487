/*
 * Generates the program for a run that replays scenarios from an earlier run's cube. HP risk
 * generation always takes the run-scenarios path, whatever the source cube name in the options.
 * The program header adds modeling-system and run details. Macro code gains source cube and source
 * instance variables after the inherited ones, and the source cube's workspace path is
 * re-expressed through the source instance variable before generation. The run-it macro file is
 * written by submitting a Lua step through SAS rather than in Java.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RunScenariosCodeGenerator extends RunInstanceRiskCodeGenerator {
	
	/**
	 * Name of the SAS macro variable that holds the source run's output directory; it is used both
	 * to define the variable and to rewrite the workspace path.
	 */
	private String macroSourceInstanceVar = "MI_SOURCE_INSTANCE";
	
	public RunScenariosCodeGenerator(RunInstanceCodeGenSpec spec,
			RunInstanceCodeGenSpec sourceCubeSpec,
			ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping, MitigationMapRep mitigationMapping, List<MipProgramRep> postprocessMethods,
			GridConfigurationService gridConfigurationService, CodeGenContext cgContext) {
		super(mapping, scoringMapping, mitigationMapping, postprocessMethods, spec, sourceCubeSpec,
				gridConfigurationService, cgContext);
	}

	@Override
	protected String getHeaderText() throws Exception {
		StringBuilder header = new StringBuilder();
		header.append(super.getHeaderText());
		// Test for Model Import
		if (!isEmpty(this.spec.getModelingSystemName())) {
			String modelingSystemHeader = Message.format(Messages.getString("code_gen.program.modelingSystem.header.fmt.txt"), this.spec.getModelingSystemName(), this.spec.getModelingSystemVersion());
			header.append("\n" + modelingSystemHeader);
		}
		
		String format = Messages.getString("code_gen.run_scenarios.program.header.details.fmt.txt");
		// The pattern gives a two-digit day, a three-letter English month abbreviation and a
		// four-digit year, fixed to English so the text does not depend on the server locale.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);		
		String datestr = sdf.format(spec.getRunAsOfDate());		
		
		// The arguments fill the message placeholders by position, so their order must match the
		// format text.
		String details = Message.format(format,
				spec.getEconomicDataName(),
				spec.getPortfolioDataName(),
				getCounterpartyDatasetName(),
				getMitigationDatasetName(),
				spec.getSourceCubeDescriptor(),				
				datestr,
				spec.getInterval(),
				spec.getHorizon(),
				spec.getNumberSimulations(),
                getOutputDirectories().getOutputCodeSectionDirPath());
		header.append('\n'+details);
		return header.toString();
	}
	
	// Note: as with MI_ROOT_DIR, needs quoting to avoid messing up lua (; and % need to be escaped)
	public String generateSourceInstanceMacroVarDefintion() throws Exception {
		String macroRootDirPath = getDirectoryService().getRootDir();
		String macroRootDirVar = getMacroRootDirVar();
		
		String macroSourceCubeVar = getMacroVars().getMacroSourceCubeVar();
		String macroSourceCubePath = getSourceCubeFullPath();
		
		// Both paths are passed with the root directory and its macro variable to
		// replacePathWithVar, and are then wrapped by bquote, as the note above requires for Lua.
		String sourceCubePath = replacePathWithVar(macroRootDirVar, macroSourceCubePath, macroRootDirPath);
		// The source instance variable stands for the source run's output directory in the
		// workspace path override.
		String sourceInstancePath = replacePathWithVar(macroRootDirVar, getSourceCubeOutputDirectoryPath(), macroRootDirPath);

		// The source cube variable is defined before the source instance variable, and '%' stays
		// outside String.format so that "%let" is not parsed as a format specifier.
		return '%'
				+ String.format("let %s = %s;\n", macroSourceCubeVar, bquote(sourceCubePath))
				+ '%' + String.format("let %s = %s;\n", this.macroSourceInstanceVar, bquote(sourceInstancePath));
	}
	
	@Override
	protected String generateMacroVarCode(LibrefsGenerator libGen, OutputLocation outputLocation) throws Exception {
		// These definitions come after the inherited ones, so the cube name and root directory
		// variables are defined before they are used.
		return super.generateMacroVarCode(libGen, outputLocation) + generateSourceInstanceMacroVarDefintion();
	}
	
	@Override
	public boolean generateHPRiskCodeWithLua(StringBuilder code, StringBuilder sasJobs, CodeGenHPRiskInput options, List<CodeGenError> errors) throws Exception {
		
		HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), gridConfigurationService, isDebugOn(), hasPreExecutionProgram());
		
		cg.setCodeGenerationErrors(errors);
		
		boolean success = false;

		// source cube workspace path with the source instance macro variable
		options.setSourceCubeWorkspaceDirectoryPath(getWorkspaceSourceCubeDirPathWithMacro());
		success = cg.generateHPRiskCodeRunScenarios(code, null, options);
		
		cg.recordHPRiskUIDetails(sasJobs, options, null, getCubeType());
		
		return success;		
	}		

	private String getWorkspaceSourceCubeDirPathWithMacro() throws Exception {
		String sourceCubeDirPath = getWorkspaceSourceCubeDirectoryPath();
		String sourceCubeOutputDirPath = getSourceCubeOutputDirectoryPath();
		
		// The macro variable name, the source cube workspace path and the source run's output
		// directory are passed so the cube path can be stated relative to that variable.
		return replacePathWithVar(this.macroSourceInstanceVar, sourceCubeDirPath, sourceCubeOutputDirPath);
	}
	
	//
	// MI_RUNIT_MACRO file is a set of execution statements created from the hprisk code generation.
	// So do an actual submit to make the code file to create statements.
	//
	@Override
	protected void writeRunItMacroCode() throws RunInstanceCodeGenException {
		getCGUserLog().info( CodeGenSteps.sasRunItMacroBeginWrite.getMessage() );	

		String executionProgram = "";
		String runItMacro = "";
		try {
			StringBuilder luaCode = new StringBuilder(2000);

			// Both paths go through fixPathsForLua and are later quoted, because they are embedded
			// as string literals in the submitted Lua code.
			executionProgram = fixPathsForLua(getProgramFilePath());
			runItMacro = fixPathsForLua(getRunItMacroFilePath());

			luaCode.append( generateSASAutosLUAPathCode(false) );
			luaCode.append("\n   proc lua restart; submit; " );
			luaCode.append( "\n       local cgrunit=require 'sas.risk.modimp.rskmimpl_codegen_runit'  " );
			luaCode.append( String.format("\n       local pass, msg=cgrunit.write_mip_runit(%s, %s)", quote(executionProgram), quote(runItMacro)) );
			// Lua error() makes the submitted step fail when write_mip_runit reports a failure,
			// passing its message on.
			luaCode.append( "\n       if (not pass) then error(msg) end");
			luaCode.append( "\n   endsubmit; run; quit;\n " );
			// A separate terminate step ends the Lua session started by "restart" once the macro
			// file is written.
			luaCode.append( "\n   proc lua terminate; run;");
			this.submitSASCode(luaCode.toString());
			
			getCGUserLog().info(MessageFormat.format(Messages.getString("code_gen.logmsg.programWrite.success.fmt.txt"), runItMacro) );
		} catch (Exception e) {
			// If the failure happens before the run-it macro path is resolved, the message names
			// "disk" instead of a file.
			String fileForMsg = isEmpty(runItMacro)? "disk" : runItMacro;
			CodeGenError cge = new CodeGenError(CodeGenErrorType.sasProgramFailedToWrite, e, new Object[]{fileForMsg});
			writeErrorMsgUserLog(cge, null);
			// The error is always written to the user log first. An existing
			// RunInstanceCodeGenException is rethrown unchanged, and any other exception is
			// wrapped with the sasProgramFailedToWrite error type.
			if(e instanceof RunInstanceCodeGenException ) {
				throw (RunInstanceCodeGenException)e;
			}
			RunInstanceCodeGenException re = new RunInstanceCodeGenException(MessageFormat.format(CodeGenErrorType.sasProgramFailedToWrite.getErrorMessage(), fileForMsg), e);
			re.setCodeGenErrorType(CodeGenErrorType.sasProgramFailedToWrite);
			throw re;
		}
	}
}
