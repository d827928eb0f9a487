/*
 * Holds one run's output directory and file paths as plain strings, with getters and setters that
 * do no checks. OutputLocationHelper fills it in order: it sets the directory paths first, then
 * populateFilePaths builds the file paths from the code, log, results and summary directories
 * joined with fileSep. When no subdirectory names are given, every directory field equals
 * outputDirPath, so all files land in one folder. getLogFilePathForResultType lets callers pick a
 * log file by result type instead of by getter.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

public class OutputLocation {
	
	/**
	 * Subdirectory name under baseDirPath; when it is blank the helper keeps baseDirPath as
	 * outputDirPath and neither resolves nor creates a child directory.
	 */
	private String outputName;
	private String baseDirPath;
	private String outputDirPath;
	/**
	 * Each directory below is outputDirPath plus an optional subdirectory name, or outputDirPath
	 * itself when that name is blank.
	 */
	private String outputResultsDirPath;
	private String outputEnvDirPath;
	private String outputCubeDirPath;
	private String outputSummaryDirPath;
	private String outputDataDirPath;
	private String outputLogDirPath;
	private String outputCodeDirPath;
	/**
	 * Nested under outputCodeDirPath rather than outputDirPath, so it moves with the code
	 * directory.
	 */
	private String outputCodeSegmentDirPath;
	
	/**
	 * Log file paths are the log directory plus fileSep plus a fixed name; when the log directory
	 * is empty, the bare name such as MIPCodeGeneration_Errors.log is stored.
	 */
	private String codeGenerationErrorLogFilePath;
	private String codeGenerationLogFilePath;
	private String codeExecutionLogFilePath;
	/**
	 * Either the code directory plus fileSep plus MIPGeneratedCode.sas, or, when no separator was
	 * supplied, the full path the file service returns for that name.
	 */
	private String sasProgramFilePath;
	
	/**
	 * Report and table paths sit in the summary or results directory. For example, results
	 * directory /r with separator / gives /r/summary.sas7bdat, while the expanded code file goes
	 * in the code directory.
	 */
	private String codeExecutionSummaryReportFilePath;
	private String hpRiskSummaryTableFilePath;
	private String hpRiskScenResultTableFilePath;
	private String codeExecutionErrorLogFilePath; 
	private String jobSummaryReportPDFFilePath;
	private String expandedExecutionCodeFilePath;
	
	private String runItMacroFilePath;
	
	private String postExecutionProgramSasCodeFilePath;
	private String postExecutionProgramLogFilePath;
	private String postExecutionProgramErrorLogFilePath;
	
	private String scenarioRegistrationLogFilePath;
	
	/**
	 * Single-character string read from a file-service path: it is the character just before the
	 * file name. In /a/b/MIPGeneratedCode.sas (length 25, name length 20), position 25-20-1=4
	 * holds /.
	 */
	private String fileSep;
	
	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public String getBaseDirPath() {
		return baseDirPath;
	}

	public void setBaseDirPath(final String basePath){
		this.baseDirPath = basePath;
	}
	
	public String getOutputDirPath() {
		return outputDirPath;
	}

	public void setOutputDirPath(final String outputPath) {
		this.outputDirPath = outputPath;
	}

	public String getOutputResultsDirPath() {
		return outputResultsDirPath;
	}

	public void setOutputResultsDirPath(final String outputResultsPath) {
		this.outputResultsDirPath = outputResultsPath;
	}

	public String getOutputSummaryDirPath() {
		return outputSummaryDirPath;
	}

	public void setOutputSummaryDirPath(final String outputSummaryPath) {
		this.outputSummaryDirPath = outputSummaryPath;
	}

	public String getOutputDataDirPath() {
		return outputDataDirPath;
	}

	public void setOutputDataDirPath(final String outputDataPath) {
		this.outputDataDirPath = outputDataPath;
	}

	public String getOutputEnvDirPath() {
		return outputEnvDirPath;
	}

	public void setOutputEnvDirPath(final String outputEnvPath) {
		this.outputEnvDirPath = outputEnvPath;
	}

	public String getOutputLogDirPath() {
		return outputLogDirPath;
	}

	public void setOutputLogDirPath(String fullPath) {
		this.outputLogDirPath = fullPath;
	}
	
	public String getScenarioRegistrationLogFilePath() {
		return scenarioRegistrationLogFilePath;
	}

	public void setScenarioRegistrationLogFilePath(String scenarioRegistrationLogFilePath) {
		this.scenarioRegistrationLogFilePath = scenarioRegistrationLogFilePath;
	}
	
	public String getOutputCodeDirPath() {
		return outputCodeDirPath;
	}

	public void setOutputCodeDirPath(final String codePath) {
		this.outputCodeDirPath = codePath;
	}

	/**
	 * Returns the value stored by setOutputCodeSegmentDirPath; the getter and setter use different
	 * words for the same field.
	 */
	public String getOutputCodeSectionDirPath() {
		return outputCodeSegmentDirPath;
	}
	
	public void setOutputCodeSegmentDirPath(String outputCodeSegmentDirPath) {
		this.outputCodeSegmentDirPath = outputCodeSegmentDirPath;
	}

	public String getOutputCubeDirPath() {
		return outputCubeDirPath;
	}

	public void setOutputCubeDirPath(final String outputCubePath) {
		this.outputCubeDirPath = outputCubePath;
	}
	
	public String getCodeGenerationErrorLogFilePath() {
		return codeGenerationErrorLogFilePath;
	}

	public void setCodeGenerationErrorLogFilePath(String codeGenerationErrorLogFilePath) {
		this.codeGenerationErrorLogFilePath = codeGenerationErrorLogFilePath;
	}

	public String getCodeGenerationLogFilePath() {
		return codeGenerationLogFilePath;
	}

	public void setCodeGenerationLogFilePath(String codeGenerationLogFilePath) {
		this.codeGenerationLogFilePath = codeGenerationLogFilePath;
	}

	public String getCodeExecutionLogFilePath() {
		return codeExecutionLogFilePath;
	}

	public void setCodeExecutionLogFilePath(String codeExecutionLogFilePath) {
		this.codeExecutionLogFilePath = codeExecutionLogFilePath;
	}

	public String getSASProgramFilePath() {
		return sasProgramFilePath;
	}
	
	public void setSASProgramFilePath(final String codeProgramFilePath) {
		this.sasProgramFilePath = codeProgramFilePath;
	}
	
	public String getCodeExecutionSummaryReportFilePath() {
		return codeExecutionSummaryReportFilePath;
	}

	public void setCodeExecutionSummaryReportFilePath(final String codeExecutionSummaryReportFile) {
		this.codeExecutionSummaryReportFilePath = codeExecutionSummaryReportFile;
	}
	
	public String getHpRiskSummaryTableFilePath() {
		return hpRiskSummaryTableFilePath;
	}

	public void setHpRiskSummaryTableFilePath(final String hpRiskSummaryTableFilePath) {
		this.hpRiskSummaryTableFilePath = hpRiskSummaryTableFilePath;
	}
	
	public String getHpRiskScenResultTableFilePath() {
		return hpRiskScenResultTableFilePath;
	}

	public void setHpRiskScenResultTableFilePath(final String hpriskScenResultTableFilePath) {
		this.hpRiskScenResultTableFilePath = hpriskScenResultTableFilePath;
	}
	
	/**
	 * Picks one of six stored log paths by comparing the result type. Any other value, including
	 * null, falls through to null, so callers must handle a missing path.
	 */
	public String getLogFilePathForResultType(RunResultType resultType) {
		if (resultType == RunResultType.genCodeLog) {
			return getCodeGenerationLogFilePath();
		} else if (resultType == RunResultType.genErrorsFile) {
			return getCodeGenerationErrorLogFilePath();
		} else if (resultType == RunResultType.runLog) {
			return getCodeExecutionLogFilePath();
		} else if (resultType == RunResultType.runErrorsFile) {
			return getCodeExecutionErrorLogFilePath();
		} else if (resultType == RunResultType.postExecutionProgramLog) {
			return getPostExecutionProgramLogFilePath();
		} else if (resultType == RunResultType.scenarioRegistrationLog) {
			return getScenarioRegistrationLogFilePath();
		}
		return null;
	}

	public String getCodeExecutionErrorLogFilePath() {
		return codeExecutionErrorLogFilePath;
	}

	public void setCodeExecutionErrorLogFilePath(String codeExecutionErrorLogFilePath) {
		this.codeExecutionErrorLogFilePath = codeExecutionErrorLogFilePath;
	}
	
	public String getJobSummaryReportPDFFilePath() {
		return jobSummaryReportPDFFilePath;
	}
	
	public void setJobSummaryReportPDFFilePath(final String jobSummaryReportPDFFilePath) {
		this.jobSummaryReportPDFFilePath = jobSummaryReportPDFFilePath;
	}

	public String getExpandedExecutionCodeFilePath() {
		return expandedExecutionCodeFilePath;
	}

	public void setExpandedExecutionCodeFilePath(String expandedExecutionCodeFilePath) {
		this.expandedExecutionCodeFilePath = expandedExecutionCodeFilePath;
	}

	public String getPostExecutionProgramSasCodeFilePath() {
		return postExecutionProgramSasCodeFilePath;
	}

	public void setPostExecutionProgramSasCodeFilePath(String postExecutionProgramSasCodeFilePath) {
		this.postExecutionProgramSasCodeFilePath = postExecutionProgramSasCodeFilePath;
	}

	public String getPostExecutionProgramLogFilePath() {
		return postExecutionProgramLogFilePath;
	}

	public void setPostExecutionProgramLogFilePath(String postExecutionProgramLogFilePath) {
		this.postExecutionProgramLogFilePath = postExecutionProgramLogFilePath;
	}

	/**
	 * Built alongside the other log paths, but getLogFilePathForResultType does not return it.
	 */
	public String getPostExecutionProgramErrorLogFilePath() {
		return postExecutionProgramErrorLogFilePath;
	}

	public void setPostExecutionProgramErrorLogFilePath(String postExecutionProgramErrorLogFilePath) {
		this.postExecutionProgramErrorLogFilePath = postExecutionProgramErrorLogFilePath;
	}

	public String getRunItMacroFilePath() {
		return runItMacroFilePath;
	}

	public void setRunItMacroFilePath(String runItMacroFilePath) {
		this.runItMacroFilePath = runItMacroFilePath;
	}

	/**
	 * Null until populateFilePaths has run; after that it is the separator used in every derived
	 * file path.
	 */
	public String getFileSep() {
		return fileSep;
	}

	public void setFileSep(String fileSep) {
		this.fileSep = fileSep;
	}
}
