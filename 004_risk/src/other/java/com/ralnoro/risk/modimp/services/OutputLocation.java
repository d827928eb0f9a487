/*
 * Serializable holder of the directory and file paths for one run: an output name, a base
 * directory, several output subdirectories, and files written while generating and executing code.
 * It only stores strings. Each setter assigns its value as given and each getter returns it, with
 * no validation or normalisation, and no path is derived from another. Each field stays null until
 * its setter is called, so callers must set every path they later read.
 */
package com.ralnoro.risk.modimp.services;

import java.io.Serializable;

/**
 * The OutputLocation class holds the output directory and file paths of a run.
 */
public class OutputLocation implements Serializable {
	/**
	 * Changing this value, or changing field types incompatibly, stops instances serialized
	 * earlier from being read back by standard Java serialization.
	 */
	private static final long serialVersionUID = -1392576235259588093L;
    private String outputName;
    /**
     * Base and output directories are independent strings; nothing here checks that the output
     * directory lies under the base one, so callers that need this must build the paths
     * themselves.
     */
    private String baseDirPath;
    private String outputDirPath;
    private String outputResultsDirPath;
    private String outputEnvDirPath;
    private String outputCubeDirPath;
    private String outputSummaryDirPath;
    private String outputDataDirPath;
    private String outputLogDirPath;
    private String outputCodeDirPath;
    
    // Code Generation File Paths <Start>
    private String codeGenerationErrorLogFilePath;
    /**
     * Nothing ties these file paths to the directory fields above; a log file path need not lie
     * inside outputLogDirPath.
     */
    private String codeGenerationLogFilePath;
    private String sasProgramFilePath; 	
    // Code Generation File Paths <End>
    
    // Code Execution File Paths <Start>
    private String codeExecutionLogFilePath;
    /**
     * Execution-stage file paths are set independently of the generation-stage ones, and setting
     * one group leaves the other unchanged.
     */
    private String codeExecutionSummaryReportFilePath;
    private String hpRiskSummaryTableFilePath;    
    private String hpRiskScenResultTableFilePath;
    private String codeExecutionErrorLogFilePath;
    private String jobSummaryReportPDFFilePath;
    private String postExecutionExpandedCodeFilePath;
    // Code Execution File Path <End>
    
	public String getOutputName() {
		return outputName;
	}
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	public String getBaseDirPath() {
		return baseDirPath;
	}
	/**
	 * Several setters use parameter names that differ from the field names. Only method names
	 * matter to bean-style property access, so renaming a parameter changes nothing for callers,
	 * while renaming a method changes the property name.
	 */
	public void setBaseDirPath(String basePath) {
		this.baseDirPath = basePath;
	}
	public String getOutputDirPath() {
		return outputDirPath;
	}
	public void setOutputDirPath(String outputPath) {
		this.outputDirPath = outputPath;
	}
	public String getOutputResultsDirPath() {
		return outputResultsDirPath;
	}
	public void setOutputResultsDirPath(String outputResultsPath) {
		this.outputResultsDirPath = outputResultsPath;
	}
	public String getOutputSummaryDirPath() {
		return outputSummaryDirPath;
	}
	public void setOutputSummaryDirPath(String outputSummaryPath) {
		this.outputSummaryDirPath = outputSummaryPath;
	}
    public String getOutputDataDirPath() {
        return outputDataDirPath;
    }
    public void setOutputDataDirPath(String outputDataPath) {
        this.outputDataDirPath = outputDataPath;
    }	
	public String getOutputEnvDirPath() {
		return outputEnvDirPath;
	}
	public void setOutputEnvDirPath(String outputEnvPath) {
		this.outputEnvDirPath = outputEnvPath;
	}
    public String getOutputLogDirPath() {
        return outputLogDirPath;
    }
    /**
     * The value is stored as given; nothing requires it to be an absolute path, whatever the
     * parameter name suggests.
     */
    public void setOutputLogDirPath(String fullPath) {
        this.outputLogDirPath = fullPath;
    }
    public String getOutputCodeDirPath() {
        return outputCodeDirPath;
    }
    public void setOutputCodeDirPath(String codePath) {
        this.outputCodeDirPath = codePath;
    }
    public String getOutputCubeDirPath() {
        return outputCubeDirPath;
    }
    public void setOutputCubeDirPath(String outputCubePath) {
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
	/**
	 * The upper-case prefix in these accessor names differs from the field's lower-case spelling,
	 * so tools that derive property names from getters see a name other than the field's; keep
	 * both accessors spelled alike so they map to one property.
	 */
	public String getSASProgramFilePath() {
		return sasProgramFilePath;
	}
	public void setSASProgramFilePath(String codeProgramFilePath) {
		this.sasProgramFilePath = codeProgramFilePath;
	}	
	public String getCodeExecutionSummaryReportFilePath() {
		return codeExecutionSummaryReportFilePath;
	}
	public void setCodeExecutionSummaryReportFilePath(String codeExecutionSummaryReportFilePath) {
		this.codeExecutionSummaryReportFilePath = codeExecutionSummaryReportFilePath;
	}	
	public String getHpRiskSummaryTableFilePath() {
		return hpRiskSummaryTableFilePath;
	}
	public void setHpRiskSummaryTableFilePath(String hpRiskSummaryTableFilePath) {
		this.hpRiskSummaryTableFilePath = hpRiskSummaryTableFilePath;
	}	
	/**
	 * This table-file path and the summary-table path above are separate fields; setting one
	 * leaves the other unchanged.
	 */
	public String getHpRiskScenResultTableFilePath() {
		return hpRiskScenResultTableFilePath;
	}
	public void setHpRiskScenResultTableFilePath(String hpriskScenResultTableFilePath) {
		this.hpRiskScenResultTableFilePath = hpriskScenResultTableFilePath;
	}	
	public String getCodeExecutionErrorLogFilePath() {
		return codeExecutionErrorLogFilePath;
	}
	public void setCodeExecutionErrorLogFilePath(String codeExecutionErrorLogFilePath) {
		this.codeExecutionErrorLogFilePath = codeExecutionErrorLogFilePath;
	}	
	/**
	 * Like every accessor here, this returns the stored reference directly; null means the path
	 * was never set or was set to null.
	 */
	public String getJobSummaryReportPDFFilePath() {
		return jobSummaryReportPDFFilePath;
	}
	public void setJobSummaryReportPDFFilePath(String jobSummaryReportPDFFilePath) {
		this.jobSummaryReportPDFFilePath = jobSummaryReportPDFFilePath;
	}	
	/**
	 * No map or list holds the paths generically, so adding another path means adding its own
	 * field, getter and setter.
	 */
	public String getPostExecutionExpandedCodeFilePath() {
		return postExecutionExpandedCodeFilePath;
	}
	public void setPostExecutionExpandedCodeFilePath(String postExecutionExpandedCodeFilePath) {
		this.postExecutionExpandedCodeFilePath = postExecutionExpandedCodeFilePath;
	}	
}
