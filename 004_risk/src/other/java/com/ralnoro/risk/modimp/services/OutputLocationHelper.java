package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modinv.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;

import org.apache.log4j.Logger;

/**
 * This is a helper class to help navigate the MIP output file system 
 */
public class OutputLocationHelper {
	private WorkspaceServiceInterface workspaceService;
	private FileServiceInterface fileServiceInterface;
	private Logger log = Logger.getLogger(getClass()); 

	/** 
	 * Instantiates a OutputLocation helper 
	 * @param wsi -- workspace service
	 */
	public OutputLocationHelper(WorkspaceServiceInterface wsi) { 
		this.workspaceService = wsi;
	}
	/**
	 * Creates an output directory structure without subdirectories
	 * @param basePath -- base directory path  
	 * @param outputName -- subdirectory to be used 
	 * @return OutputLocation object
	 * @throws Exception
	 */
	public OutputLocation createOutputLocation(String basePath, String outputName) throws Exception { 
		// Argument order differs from the two-argument signature: the long overload takes
		// outputName first, so basePath and outputName are swapped here on purpose. All
		// subdirectory names are null, so every sub path equals the output directory.
		OutputLocation ol = createOutputLocation(outputName, basePath, null, null, null, null, null, null, null);
		return ol; 
	}

	/**
	 * To create a REST OutputLocation object without creating the directory structure on the workspace server file system
	 * @param outputName -- subdirectory to be used 
	 * @param basePath -- base directory path  
	 * @param subresultsDirName 
	 * @param subLogDirName 
	 * @param subSummaryDirName 
	 * @param subDataDirName 
	 * @param subCodeDirName 
	 * @param subEnvDirName 
	 * @param subCubeDirName 
	 * @return OutputLocation object
	 * @throws Exception
	 */
	public OutputLocation getOutputLocation(String outputName, String basePath, String subresultsDirName, String subLogDirName, String subSummaryDirName, String subDataDirName, String subCodeDirName, String subEnvDirName, String subCubeDirName) throws Exception { 
		// Builds paths only; nothing is created. As in createOutputLocation, an empty outputName
		// leaves the output directory at the base directory.
		OutputLocation ol = new OutputLocation();
		ol.setOutputName(outputName);

		if (isEmpty(basePath)) { 
			log.error("No base path provided, could not create output location instance.");
			// Returns null rather than throwing, so callers must null-check the result.
			return null;
		}
		FileServiceInterface fileService = workspaceService.getFileService();

		// With an empty outputName the output directory is the base directory itself.
		String parentOutputDirPath = basePath;  
		if (!isEmpty(outputName)) { 
			parentOutputDirPath = DirectoryHelper.getSubDirPathString(fileService, basePath, outputName);
		}

		ol.setBaseDirPath(basePath); 
		ol.setOutputDirPath(parentOutputDirPath);
		// Derives the separator by reading the character just before outputName at the end of the
		// resolved path, e.g. "/data/out/run1" with "run1" gives "/". Assumes the returned path
		// ends with outputName preceded by one separator character. With an empty outputName the
		// separator is read from a file name resolved under basePath instead.
		String fileSep = isEmpty(outputName)
				? parsePathSeperator(getFilePath(basePath, "MIPGeneratedCode.sas"), basePath, "MIPGeneratedCode.sas")
				: parsePathSeperator(parentOutputDirPath, basePath, outputName); 
		ol.setOutputResultsDirPath(populatePath(parentOutputDirPath, subresultsDirName, fileSep)); 
		ol.setOutputLogDirPath(populatePath(parentOutputDirPath, subLogDirName, fileSep)); 
		ol.setOutputSummaryDirPath(populatePath(parentOutputDirPath, subSummaryDirName, fileSep)); 
		ol.setOutputDataDirPath(populatePath(parentOutputDirPath, subDataDirName, fileSep)); 
		ol.setOutputCodeDirPath(populatePath(parentOutputDirPath, subCodeDirName, fileSep)); 
		ol.setOutputEnvDirPath(populatePath(parentOutputDirPath, subEnvDirName, fileSep));
		ol.setOutputCubeDirPath(populatePath(parentOutputDirPath, subCubeDirName, fileSep));
		// A non-empty separator is passed, so file paths are built by concatenation without
		// another file service call.
		populateFilePaths(ol, fileSep); 
	
		return ol;
	}

	/**
	 * Creates an output location and its directory structure on the workspace server file system
	 * @param outputName -- subdirectory to be used 
	 * @param basePath -- base directory path  
	 * @param subresultsDirName 
	 * @param subLogDirName 
	 * @param subSummaryDirName 
	 * @param subDataDirName 
	 * @param subCodeDirName 
	 * @param subEnvDirName 
	 * @param subCubeDirName 
	 * @return OutputLocation object
	 * @throws Exception
	 */
	public OutputLocation createOutputLocation(String outputName, String basePath, String subresultsDirName, String subLogDirName, String subSummaryDirName, String subDataDirName, String subCodeDirName, String subEnvDirName, String subCubeDirName) throws Exception { 
		OutputLocation ol = new OutputLocation();
		ol.setOutputName(outputName);
		
		if (isEmpty(basePath)) { 
			log.error("No base path provided, could not create output location instance.");
			return null;
		}
		FileServiceInterface fileService = workspaceService.getFileService();
		// With an empty outputName the output directory is the base directory itself and nothing
		// is created at this level.
		String parentOutputDirPath = basePath;  
		if (!isEmpty(outputName)) { 
			parentOutputDirPath = DirectoryHelper.createDir(fileService, basePath, outputName); 
		}
		

		ol.setBaseDirPath(basePath); 
		ol.setOutputDirPath(parentOutputDirPath);
		// Order matters only in that each sub directory is created under the already created
		// output directory.
		ol.setOutputResultsDirPath(populateCreateDirPath(parentOutputDirPath, subresultsDirName)); 
		ol.setOutputLogDirPath(populateCreateDirPath(parentOutputDirPath, subLogDirName)); 
		ol.setOutputSummaryDirPath(populateCreateDirPath(parentOutputDirPath, subSummaryDirName)); 
		ol.setOutputDataDirPath(populateCreateDirPath(parentOutputDirPath, subDataDirName)); 
		ol.setOutputCodeDirPath(populateCreateDirPath(parentOutputDirPath, subCodeDirName)); 
		ol.setOutputEnvDirPath(populateCreateDirPath(parentOutputDirPath, subEnvDirName));
		ol.setOutputCubeDirPath(populateCreateDirPath(parentOutputDirPath, subCubeDirName));
		// Empty separator makes populateFilePaths ask the file service for a full name and derive
		// the separator from it.
		populateFilePaths(ol, ""); 
	
		return ol;
	}

	
	/**
	 * Populates the file paths of the given OutputLocation object. If fileSep is empty, the
	 * separator is determined from the full name returned by the file service.
	 * @param out -- OutputLocation object whose file paths are to be populated
	 * @param fileSep -- file separator to be used, may be empty
	 * @throws Exception
	 */
	public void populateFilePaths( OutputLocation out, String fileSep ) throws Exception {
		String codeDirPath = out.getOutputCodeDirPath();
		String codeFilePath = "";
		// When no separator is given, the server resolves the code file name and the separator is
		// read from that answer; all later paths reuse it.
		if (isEmpty(fileSep)) {
			FullName fname = new FullName();
			fname.setParentName(codeDirPath);
			fname.setShortName("MIPGeneratedCode.sas");
			FullNameResponse resp = getFileServiceInterface().fullName(fname);
			codeFilePath = resp.getFullPath();

			fileSep = parsePathSeperator(codeFilePath, codeDirPath, "MIPGeneratedCode.sas");  
		} else {
			codeFilePath = codeDirPath + fileSep + "MIPGeneratedCode.sas";
		}
		out.setSASProgramFilePath(codeFilePath);

		String logDirPath = out.getOutputLogDirPath();
		// An empty directory leaves only the bare file name, with no leading separator.
		if( !isEmpty( logDirPath ) ) {
			logDirPath += fileSep;
		}
		out.setCodeExecutionLogFilePath( logDirPath + "MIPCodeExecution.log" );
		out.setCodeExecutionErrorLogFilePath( logDirPath + "MIPCodeExecution_Errors.log" );

		out.setCodeGenerationLogFilePath( logDirPath + "MIPCodeGeneration.log" );			
		out.setCodeGenerationErrorLogFilePath( logDirPath + "MIPCodeGeneration_Errors.log" );
		
		String resultsPath = out.getOutputResultsDirPath();
		if( !isEmpty(resultsPath)) {
			resultsPath += fileSep;
		}

		out.setHpRiskSummaryTableFilePath( resultsPath + "summary.sas7bdat" );
		out.setHpRiskScenResultTableFilePath( resultsPath + "scenresults.sas7bdat" );
		out.setJobSummaryReportPDFFilePath( resultsPath + "MIPGeneratedCodeSummary.pdf" );
		String expandedCodeDirPath = codeDirPath;
		if( !isEmpty(expandedCodeDirPath)) {
			expandedCodeDirPath += fileSep;
		}
		out.setPostExecutionExpandedCodeFilePath( expandedCodeDirPath + "PostExecutionExpandedCode.sas" );
		
		
		String outputSummaryPath = out.getOutputSummaryDirPath();
		if( !isEmpty(outputSummaryPath)) {
			outputSummaryPath += fileSep;
		}
		out.setCodeExecutionSummaryReportFilePath( outputSummaryPath + "MIPExecutionSummary.pdf" );
	}
	
	// Function used to populate directory path of OutputLocation object  
	protected String populateCreateDirPath(String parentDirPath, String subDirName) throws Exception { 
		// A null or blank name means the file is placed directly in the parent directory.
		if (isEmpty(subDirName)) { 
			return parentDirPath; 
		}
		return DirectoryHelper.createDir(getFileServiceInterface(), parentDirPath, subDirName);
	}

	
	/**
	 * @param directoryPath -- directory path
	 * @param fileName -- file name
	 * @return String representing full file path 
	 * @throws Exception
	 */
	protected String getFilePath(String directoryPath, String fileName) throws Exception { 
		// Returns an empty string, not null, for a missing directory or file name.
		if (isEmpty(directoryPath)) { 
			log.warn(String.format("Could not create file path for fileName: %s. No path was provided.", fileName));
			return ""; 
		}
		if (isEmpty(fileName)) { 
			log.warn(String.format("Could not create file path for fileName: %s. No filename was provided.", fileName));
			return ""; 
		}
		FullName fname = new FullName();
		fname.setParentName(directoryPath);
		fname.setShortName(fileName);
		FullNameResponse resp = getFileServiceInterface().fullName(fname);
		String fullPath = resp.getFullPath();
		return fullPath;
	}
	
	protected WorkspaceServiceInterface getWorkspaceService() { 
		return this.workspaceService; 
	} 
	
	// Function used to get FileServiceInterface, cached after the first call
	protected FileServiceInterface getFileServiceInterface() throws Exception { 
		// Not synchronized; concurrent first calls may each fetch a file service.
		if (fileServiceInterface == null) { 
			fileServiceInterface = getWorkspaceService().getFileService(); 
		}
		return fileServiceInterface;
	}
	
	// Checks whether the string is null or blank
	private boolean isEmpty(String str) { 
		return (str == null || str.trim().length() == 0); 
	}
	
	// Function used to populate Path
	private String populatePath(String parent, String child, String fileSep) { 
		if (isEmpty(child)) { 
			return parent;
		}
		return  parent + fileSep + child;
	}

	// function to parse file separator
	private String parsePathSeperator(String fullPath, String parent, String child ) {
		int parentLength = fullPath.length();
		// E.g. fullPath "/a/b/MIPGeneratedCode.sas" (24 chars) with the 20-char child gives index
		// 3, the "/". A child longer than the path makes the index negative and charAt throws.
		int sepPosition = parentLength - child.length() - 1; // anticipating a single character delimiter before the child name.
		char fileSep = fullPath.charAt(sepPosition);
		return (fileSep + "");
	}
	
}
