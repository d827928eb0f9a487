/*
 * Catalogs code-generation and execution failures, each pairing a message resource key with a
 * numeric SAS abort code. The codes fall into bands: 45xx for general generation and model-group
 * problems, 464x for librefs, 47xx for run date and economic data, 48xx for the summary report,
 * 49xx for compile and grid setup, 50xx for HP risk code, 6000 for the post-execution program,
 * 700x for model-group encryption, 800x for run-instance setup and 900x for attribution analysis.
 * getSASAbortCode exposes the code. The getErrorMessage overloads look up the key through Messages
 * and optionally fill in arguments.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.Locale;

// Error types with the SAS abort codes used as exit codes
//  LIBREFS: start at 4640
public enum CodeGenErrorType {
	
	// 45xx error conditions
   fatalFailure("code_gen.error.critical.txt", 4500),
   /**
    * Codes in this band skip some numbers: for example, no constant uses 4515 or 4518 through
    * 4520.
    */
   rootFailure("code_gen.error.rootfailure.txt", 4501),
   genericGenerationFailure("code_gen.error.generation.failed.txt", 4502),
   sasProgramFailedToWrite("code_gen.error.fileFailedToWrite.fmt", 4503),
   noRiskEnvironment("code_gen.error.noRiskEnv.txt", 4504),
   SASSetupFailure("code_gen.error.SASSetupFailure.txt", 4505),
   hpRiskUIDatasetFailed("code_gen.error.hpriskCodeUI.txt", 4506),
   hpRiskCodeGenFailed("code_gen.error.hpriskCode.txt", 4507),
   portfolioDatasetDoesNotExist("code_gen.error.portfolioDataDoesNotExist.fmt", 4508),
   portfolioDatasetNotSpecified("code_gen.error.portfolioDataNotSpecified.portfolioData.noname.txt", 4509),
   ouputVarDatasetWriteError("code_gen.error.writeOutVars.fmt", 4510),
   instVarDatasetWriteError("code_gen.error.writeInstVars.fmt", 4511),
   readVarsRefsDatasetsFailed("code_gen.error.writeReadVarsRefsDS.txt", 4512),
   counterpartyDatasetDoesNotExist("code_gen.error.counterpartyDataDoesNotExist.fmt", 4513),
   cptyVarDatasetWriteError("code_gen.error.writeCptyVars.fmt", 4514),
   RiskObjectNameConflict("code_gen.error.riskObjectNameConflict.fmt", 4516),
   transmatDefinitionConflict("code_gen.error.transmatDefinitionConflict.fmt", 4517),
   tranistionMatrixDataSetCreationFailed("code_gen.error.transitionMatrixDataSetCreationFailed.fmt", 4521),
   mitigationDatasetDoesNotExist("code_gen.error.mitigationDataDoesNotExist.fmt", 4522),
   mitVarDatasetWriteError("code_gen.error.writeMitVars.fmt", 4523),
   methodNameConflict("code_gen.error.methodNameConflict.fmt", 4556),
   modelGroupGenericFail("code_gen.error.modelGroupGeneric.fmt", 4559),
   /**
    * Its key is a warning key, yet it still carries an abort code, and it shares 4561 with the
    * next constant.
    */
   noProductToModelGroupMap("code_gen.warning.noProductModelGroupMapping.txt", 4561),
   noCptyTypeToModelGroupMap("code_gen.warning.noCptyTypeModelGroupMapping.txt", 4561),

   /**
    * Codes are not declared in numeric order (4569 comes before 4563), and some repeat, so a code
    * cannot be mapped back to a single constant.
    */
   productKeyRetrieveError("code_gen.error.portfolioKeyGet.failed.fmt", 4569),
   noModelGroupInMappingInstance("code_gen.error.noModelGroupSet.fmt", 4563),
   noModelGroupMapping("code_gen.error.noModelGroupMapping.txt", 4564),
   noMatchingTransitinMatrix("code_gen.error.noMatchingTransitionMatrix.fmt", 4565),
   invalidModelInModelGroup("code_gen.error.modelCorruptInModelGroup.fmt", 4566),
   modelGroupMappingCreate("code_gen.error.modelGroupMappingWriteFail.txt", 4567),
   loanAndMappingGeneric("code_gen.error.loanDefinitionMapping.failed.txt", 4568),
   /**
    * Shares 4568 with loanAndMappingGeneric.
    */
   productModelGroupWriteError("code_gen.error.failed.write.productToModelGroup.txt", 4568),
   modelGroupRetrieveFailed("code_gen.error.modelGroupRetrievalFail.fmt", 4572),

   postprocessMethodGeneric("code_gen.error.postprocessMethodFail.failed.txt", 4573),
   mitigationMethodGeneric("code_gen.error.mitigationMethodFail.failed.txt", 4574),
   computedMethodGeneric("code_gen.error.computedMethodFail.failed.txt", 4575),
   backTestingMetricComputedMethodFailed("code_gen.error.backTestingComputedMethod.failed.fmt", 4576),
   backTestingNameMappingDataSetCreateFailed("code_gen.error.backTestingNameMappingDataSetCreate.failed.txt", 4577),

   riskMethodHeaderComment("code_gen.error.riskMethodHeaderComment.failed.fmt", 4580),
   riskMethodComment("code_gen.error.riskMethodComment.failed.fmt", 4581),
   riskMethodCode("code_gen.error.riskMethodCode.failed.fmt", 4582),

   /**
    * The libref band starts at 4640, as the header note says.
    */
   librefNoPath("code_gen.error.librefFailNoPath.fmt", 4640),
   librefDirDoesNotExist("code_gen.error.librefFailDirDoesNotExist.fmt", 4641),
   librefCreateFailed("code_gen.error.librefCreateFailed.fmt", 4642),
   librefBundleCreate("code_gen.error.libref.batch.failed.txt", 4643),
   librefNoPermission("code_gen.error.librefNoPermissions.fmt", 4644),
   inputLibrefsCreateFailed("code_gen.error.inputLibrefsCreateFailed.txt", 4645),
   /**
    * Shares 4645 with inputLibrefsCreateFailed.
    */
   outputLibrefsCreateFailed("code_gen.error.outputLibrefsCreateFailed.txt", 4645),

   /**
    * 4700 is a warning key, and the economic data codes continue from 4701.
    */
   noRunDate("code_gen.warning.noRunDate.txt", 4700),

   economicDatasetDoesNotExist("code_gen.error.econDataDoesNotExist.fmt", 4701),
   economicDatasetFailedConvert("code_gen.error.econSASConvertFailure.txt", 4702),
   economicDatasetNoVariables("code_gen.error.econSASConvertFailure.noEconVars.txt", 4703),
   economicDatasetNoName("code_gen.error.splitEcon.edata.noname.txt", 4704),
   msaScenarioDataFailedCreate("code_gen.error.msa.scenario.failure.txt", 4705),
   economicGenericErrors("code_gen.error.splitEcon.generic.txt", 4710),   

   summaryReportGenFailed("code_gen.error.summaryReportFailed.txt", 4800),

   codeGenerationFailed("code_gen.error.procCompileCode.generic.failed.txt", 4902),
   gridOptionNNodesFailed("code_gen.error.grid.nodes.txt", 4903),
   gridOptionsNThreadsFailed("code_gen.error.grid.threads.txt", 4904),
   gridOptionsPrefixPathFailed("code_gen.error.grid.prefix.txt", 4905),
   hpRiskGridInitCodeGenFailed("code_gen.error.hpriskGridInitCode.txt", 4906),
   zeroWorkerNodeInGridNodesDS("code_gen.error.grid.nodes.ds.zero.worker.fmt", 4907),
   gridNodesDSFailed("code_gen.error.grid.nodes.ds.fmt", 4908),

   // 50xx issues with hprisk code generation
   hpRiskCodeGenDistributeFailed("code_gen.error.hprisk.distribute.txt",5010),
   hpRiskCodeGenRunScenariosFailed("code_gen.error.hprisk.runscenarios.txt",5011),
   hpRiskCodeGenCleanCubeFailed("code_gen.error.hprisk.cleancube.txt",5012),
   hpRiskCodeGenEnvExportFailed("code_gen.error.hprisk.envexport.txt",5013),
   hpRiskCodeGenRunSimulationFailed("code_gen.error.hprisk.runsimulation.txt",5014),
   
   
   hpRiskCodeGenDefaultProcHPRiskArgsFailed("code_gen.error.hprisk.defaultProcHPRiskArgs.txt",5015),
   hpRiskCodeGenCrossClassVarsFailed("code_gen.error.hprisk.crossClassVars.txt",5016),
   hpRiskCodeGenCrossAggregationLevelsFailed("code_gen.error.hprisk.aggregationLevels.txt",5017),
   hpRiskCodeGenOutputDataSetsFailed("code_gen.error.hprisk.outputDataSets.txt",5018),
   
   
   /**
    * The only constant at 6000.
    */
   PostExecutionProgramFatalFailure("code_gen.error.postExecutionProgram.critical.txt", 6000),
   
    //7000 results in encrypt model group execution failure (Generate and execute)
   codeGenerationForModelGroupEncryptionFailed("code_gen.error.encryptModelGroup.code.generation.failed.fmt",7000),
   codeExecutionForModelGroupEncryptionFailed("code_gen.error.encryptModelGroup.code.execution.failed.fmt",7001),
   maxhorizonNotResolved("code_gen.error.encryptModelGroup.code.execution.failed.maxhorizonNotResolved.fmt",7002),
   
   // 8000 issues with code generation/assignment/execution when running instance
   outputDirMacroVariablesAssignmentFailure("code_gen.error.outputDirMacVarAssignment.code.generation.failed.txt",8000),   
   scenarioMacroVariablesAssignmentFailure("code_gen.error.scenarioMacVarAssignment.code.generation.failed.txt",8001),
   initBlockCodeGenFailure("code_gen.error.initBlock.code.generation.failed.txt",8002),
   
   // 9000 error codes for attribution analysis run
   attributionSourceScenarioMacroVarsAssignmentFailure("code_gen.error.attribution.source.scenarioMacVars.failed.txt",9000),
   attributionFactorItemsTableCreationFailure("code_gen.error.attribution.factorItemsTable.creation.failed.fmt",9001),
   attributionDataPreparationCodeGenFailure("code_gen.error.attribution.dataPreparation.failed.txt",9002),
   attributionFactoAnalysisCodeGenFailure("code_gen.error.attribution.factorAnalysis.failed.fmt",9003),
   attributionQueryResultsCodeGenFailure("code_gen.error.attribution.queryResults.failed.txt",9004),
   attributionSourceRunPreExecutionProgramFailure("code_gen.error.attribution.sourceRun.preExecutionProgram.failed.fmt",9005),
   attributionSourceRunLibrefsCodeGenFailure("code_gen.error.attribution.sourceRun.librefs.failed.fmt",9006),
   attributionSourceRunFunctionCodeGenFailure("code_gen.error.attribution.sourceRun.functionSets.failed.fmt",9007),
   attributionSourceRunInitCodeGenFailure("code_gen.error.attribution.sourceRun.initBlock.failed.fmt",9008),
   attributionCleanCubesCodeGenFailure("code_gen.error.attribution.cleanCubes.failed.txt",9009),
   attributionNoSoucreRunResultCubeOrScentransDataSet("code_gen.error.attribution.sourceRun.noResultCubeAndScentransDataSet.failed.fmt",9010),
   attributionSourceRunLibrefsBlackBoxCodeGenFailure("code_gen.error.attribution.sourceRun.librefs.blackbox.failed.fmt",9011);

   /**
    * Both defaults are always replaced by the constructor, because every constant supplies a key
    * and a code.
    */
   private String resourceKey = "";
   private int sasAbortCode = -1;

   CodeGenErrorType(String key, int abortCode) {
      this.resourceKey = key;
      this.sasAbortCode = abortCode;
   }

   public final int getSASAbortCode() {
      return this.sasAbortCode;
   }

   /**
    * Returns the looked-up text as is, with no argument substitution.
    */
   public String getErrorMessage() {
      return Messages.getString(getKey());
   }

   public String getErrorMessage(Object[] args) {
      String msg = Messages.getString(getKey());
      if (args != null) {
         /*
          * SAS Messages which contains placeholders like
          * {0}, want to be formatted differently, so we
          * support both
          */
         if (msg.indexOf("{0}") != -1)
            msg = Message.format(msg, args);
         else
            msg = MessageFormat.format(msg, args);
      }
      // On the MessageFormat branch a single quote acts as an escape character, so an apostrophe
      // in the text does not come through as written.
      return msg;
   }
   
   /**
    * Looks up the text for the given locale and, unlike the overload above, always uses
    * MessageFormat when args is non-null, with no "{0}" check.
    */
   public String getErrorMessage(Locale locale, Object[] args) {
      String msg = Messages.getString(getKey(), locale);
      if (args != null)
         msg = MessageFormat.format(msg, args);
      return msg;
   }

   /**
    * getErrorMessage resolves messages through this key, so a key with no resource entry affects
    * every overload.
    */
   public final String getKey() {
      return this.resourceKey;
   }	 
}
