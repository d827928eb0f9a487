package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds OutputLocation instances under a base path, either creating the directories or only
 * resolving their paths.
 */
public class OutputLocationHelper {
	
	private static final String EXPANDED_EXECUTION_CODE_SAS = "ExpandedExecutionCode.sas";
	
	private Logger log;
	private WorkspaceServiceInterface workspaceService;
	private FileServiceInterface fileServiceInterface;

	public OutputLocationHelper(WorkspaceServiceInterface wsi) {
		log = Logger.getLogger(getClass());
		this.workspaceService = wsi;
	}
	
	/**
	 * Creates the output directory named outputName under basePath.
	 */
	public OutputLocation createOutputLocation(final String basePath, final String outputName) throws Exception {
		// No sub-directories: everything goes directly into the output directory.
		final String resultsSubDirName = null;
		final String summmarySubDirName = null;
		final String dataSubDirName = null;
		final String codeSubDirName = null;
		final String codeSectionsSubDirName = null;
		final String envSubDirName = null;
		final String logSubDirName = null;
		final String cubeSubDirName = null;
		
		return createOutputLocation(
				outputName,
				basePath,
				resultsSubDirName,
				logSubDirName,
				summmarySubDirName,
				dataSubDirName,
				codeSubDirName,
				codeSectionsSubDirName,
				envSubDirName,
				cubeSubDirName);
	}
	
	/**
	 * Resolves the paths without creating any directories. Returns null when basePath is blank.
	 */
	public OutputLocation getOutputLocation(
			String outputName, 
			String basePath, 
			String resultsSubDirName, 
			String logSubDirName, 
			String summmarySubDirName, 
			String dataSubDirName, 
			String codeSubDirName, 
			String codeSectionsSubDirName,
			String envSubDirName, 
			String cubeSubDirName) throws Exception {
		
		final OutputLocation config = new OutputLocation();
		config.setOutputName(outputName);
		
		String parentOutputDirPath;
		
		if(isEmpty(basePath)){
			log.error("No base path provided, could not create output location instance.");
			return null;
		}
		
		// Get the file service to resolve the output directory path.
		final FileServiceInterface fileService = workspaceService.getFileService();
		parentOutputDirPath = basePath;
		// The base path is kept when no output name is given; otherwise the resolved path comes
		// from the file service.
		if (!isEmpty(outputName)) {
			parentOutputDirPath = DirectoryHelper.getSubDirPathString(fileService, basePath, outputName);
		}
		
		config.setBaseDirPath(basePath);
		config.setOutputDirPath(parentOutputDirPath);
		
		// Example: "/data/out/run1" with outputName "run1" gives "/".
		final String fileSep = isEmpty(outputName)
				? parsePathSeperator(DirectoryHelper.getSubDirPathString(fileService, basePath, "MIPGeneratedCode.sas"), basePath, "MIPGeneratedCode.sas")
				: parsePathSeperator(parentOutputDirPath, basePath, outputName);
		
		config.setOutputResultsDirPath(populatePath(parentOutputDirPath, resultsSubDirName,fileSep));
		config.setOutputLogDirPath(populatePath(parentOutputDirPath, logSubDirName,fileSep));
		config.setOutputSummaryDirPath(populatePath(parentOutputDirPath, summmarySubDirName,fileSep));
		config.setOutputDataDirPath(populatePath(parentOutputDirPath, dataSubDirName,fileSep));
		
		final String codeDirPath = populatePath(parentOutputDirPath, codeSubDirName,fileSep);
		config.setOutputCodeDirPath(codeDirPath);
		
		// The code segment directory sits under the code directory, not under the output
		// directory.
		final String codeSegmentDirPath = populatePath(codeDirPath, codeSectionsSubDirName,fileSep);
		config.setOutputCodeSegmentDirPath(codeSegmentDirPath);
		
		config.setOutputEnvDirPath(populatePath(parentOutputDirPath, envSubDirName,fileSep));
		config.setOutputCubeDirPath(populatePath(parentOutputDirPath, cubeSubDirName,fileSep));

		populateFilePaths(config,fileSep);
		
		return config;
	}
	
	/**
	 * Like getOutputLocation, but creates the output directory and each named sub-directory
	 * through the file service.
	 */
	public OutputLocation createOutputLocation(
			String outputName, 
			String basePath, 
			String resultsSubDirName, 
			String logSubDirName, 
			String summmarySubDirName, 
			String dataSubDirName, 
			String codeSubDirName, 
			String codeSectionsSubDirName,
			String envSubDirName, 
			String cubeSubDirName) throws Exception {
		
		final OutputLocation config = new OutputLocation();
		config.setOutputName(outputName);
		
		String parentOutputDirPath;
		
		if(isEmpty(basePath)){
			log.error("No base path provided, could not create output location instance.");
			return null;
		}
		
		// Get the file service to create the output directory.
		final FileServiceInterface fileService = workspaceService.getFileService();
		parentOutputDirPath = basePath;
		// We know the base directory.  
		if (!isEmpty(outputName)) {
			// If a name for the output directory is provided, create the directory
			// This is where all results should be written
			parentOutputDirPath = DirectoryHelper.createDir(fileService,basePath,outputName);
		}
		
		config.setBaseDirPath(basePath);
		config.setOutputDirPath(parentOutputDirPath);
		// Each blank sub-directory name falls back to the parent directory itself.
		config.setOutputResultsDirPath(populateCreateDirPath(parentOutputDirPath, resultsSubDirName));
		config.setOutputLogDirPath(populateCreateDirPath(parentOutputDirPath, logSubDirName));
		config.setOutputSummaryDirPath(populateCreateDirPath(parentOutputDirPath, summmarySubDirName));
		config.setOutputDataDirPath(populateCreateDirPath(parentOutputDirPath, dataSubDirName));
		
		final String codeDirPath = populateCreateDirPath(parentOutputDirPath, codeSubDirName);
		config.setOutputCodeDirPath(codeDirPath);
		
		// Uses codeDirPath as the parent, so the code directory must be created first.
		final String codeSegmentPath = populateCreateDirPath(codeDirPath, codeSectionsSubDirName);
		config.setOutputCodeSegmentDirPath(codeSegmentPath);
		
		config.setOutputEnvDirPath(populateCreateDirPath(parentOutputDirPath, envSubDirName));
		config.setOutputCubeDirPath(populateCreateDirPath(parentOutputDirPath, cubeSubDirName));
		
		// An empty separator makes populateFilePaths ask the file service for it.
		populateFilePaths(config,"");
		
		return config;
	}
	
	/**
	 * Derives every file path from the directory paths already set on out, so those must be filled
	 * in first. Also stores the separator on out.
	 */
	public void populateFilePaths(final OutputLocation out,final String fileSep) throws Exception{
		
		String codeDirPath = out.getOutputCodeDirPath();
		String codeFilePath = "";
		String sep;
		
		// Without a separator, ask the file service for the full path and derive the separator from it.
        if (isEmpty(fileSep)) {
            // Make a call to FileService fullName to get the full path to the generated code file
            FullName fname = new FullName();
            fname.setParentName(codeDirPath);
            fname.setShortName("MIPGeneratedCode.sas");
            FullNameResponse resp = getFileServiceInterface().fullName(fname);
            codeFilePath = resp.getFullPath();
            // Now parse the path seperator that subsquent file paths will use
            sep = parsePathSeperator(codeFilePath, codeDirPath, "MIPGeneratedCode.sas");
        } else {
        	sep = fileSep;
        	codeFilePath = codeDirPath + sep + "MIPGeneratedCode.sas";
        }
        
        // Ensure the file sep is set for future use
        out.setFileSep(sep);
        
		out.setSASProgramFilePath(codeFilePath);
		// codeDirPath is used without a blank check; a null value produces paths starting with
		// "null".
		out.setPostExecutionProgramSasCodeFilePath(codeDirPath + sep + "MIPPostExecutionProgram.sas");
		out.setRunItMacroFilePath(codeDirPath + sep + "MIP_runit.sas");
		
		
		String logDirPath = out.getOutputLogDirPath();
		if (!isEmpty(logDirPath)) {
			// The separator is appended only when the directory is non-blank; otherwise the file
			// names stay bare relative names.
			logDirPath += (sep);
		}
		out.setCodeExecutionLogFilePath(logDirPath + "MIPCodeExecution.log");
		out.setCodeExecutionErrorLogFilePath(logDirPath + "MIPCodeExecution_Errors.log");
		out.setCodeGenerationLogFilePath(logDirPath + "MIPCodeGeneration.log");
		out.setCodeGenerationErrorLogFilePath(logDirPath + "MIPCodeGeneration_Errors.log");
		out.setPostExecutionProgramLogFilePath(logDirPath + "MIPPostExecProgramExecution.log");
		out.setPostExecutionProgramErrorLogFilePath(logDirPath + "MIPPostExecProgramExecution_Errors.log");
		out.setScenarioRegistrationLogFilePath(logDirPath + "MIPScenarioRegistration.log");
		
		String resultsPath = out.getOutputResultsDirPath();
		if(!isEmpty(resultsPath)) {
			resultsPath += (sep);
		}
		out.setHpRiskSummaryTableFilePath(resultsPath + "summary.sas7bdat");
		out.setHpRiskScenResultTableFilePath(resultsPath + "scenresults.sas7bdat");
		out.setJobSummaryReportPDFFilePath(resultsPath + "MIPGeneratedCodeSummary.pdf");
		out.setExpandedExecutionCodeFilePath(codeDirPath + sep + EXPANDED_EXECUTION_CODE_SAS);
		
		String outputSummaryPath = out.getOutputSummaryDirPath();
		if(!isEmpty(outputSummaryPath)) {
			outputSummaryPath += (sep);
		}
		out.setCodeExecutionSummaryReportFilePath(outputSummaryPath + "MIPExecutionSummary.pdf");
	}

	/**
	 * Returns the parent unchanged for a blank name; otherwise creates the sub-directory and
	 * returns its path.
	 */
	protected String populateCreateDirPath(String parentDirPath, String subDirName) throws Exception {
		if (isEmpty(subDirName)) {
			return parentDirPath;
		} else {
			return DirectoryHelper.createDir(getFileServiceInterface(), parentDirPath, subDirName);
		}
	}
	
	// Utility methods to nicely encapsulate code

	private WorkspaceServiceInterface getWorkspaceService() {
		return this.workspaceService;
	}
	
	/**
	 * The file service is fetched on first use and then cached.
	 */
	private FileServiceInterface getFileServiceInterface() throws Exception {
		if (this.fileServiceInterface == null) {
			this.fileServiceInterface = getWorkspaceService().getFileService();
		}
		return this.fileServiceInterface;
	}


	/**
	 * Returns true if the given String is null, empty or whitespace only.
	 * 
	 * @param str - String to check
	 * @return - true if <tt>str</tt> is blank.
	 */
	private static boolean isEmpty(final String str) {
		return StringUtils.isBlank(str); 
	}
	
	/**
	 * If the child name is blank, return the parent path; otherwise return the parent plus separator and
	 * child path.
	 * 
	 * @param parent Parent portion of a directory path
	 * @param child Child portion of a directory path
	 * @param fileSep File separator character
	 * @return directory path string
	 */
	private static String populatePath(final String parent, final String child, final String fileSep) {
		if (isEmpty(child)) {
			return parent;
		} else {
			return parent + fileSep + child;
		}
	}
	
	/**
	 * Parse the path separator from a full path given the base path and the file name.
	 */
	private String parsePathSeperator(final String fullPath, final String parent, final String child){
		// assuming full path is "parentPath" + sep + "childPath"
		final int parentLength = fullPath.length();
		final int sepPosition = parentLength - child.length() - 1;
		final char fileSep = fullPath.charAt(sepPosition);
		return fileSep + "";
	}

}
