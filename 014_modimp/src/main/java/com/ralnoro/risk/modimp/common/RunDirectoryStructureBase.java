package com.ralnoro.risk.modimp.common;

import org.apache.commons.lang.StringUtils;

public class RunDirectoryStructureBase {
		
	public static final String OUTPUT_CODE_DIR = "code";
	public static final String OUTPUT_CODE_SECTIONS_SUBDIR = "sections";
	/**
	 * The cube, results and summary directories all resolve to the same "results" folder.
	 */
	public static final String OUTPUT_CUBE_DIR = "results";
	public static final String OUTPUT_DATA_DIR = "data";
	public static final String OUTPUT_ENV_DIR = "env";
	public static final String OUTPUT_LOGS_DIR = "logs";
	public static final String OUTPUT_RESULTS_DIR = "results";
	public static final String OUTPUT_SUMMARY_DIR = "results";
	/**
	 * Used by abstractPath regardless of the separator detected for the run directory.
	 */
	public static final String ABSTRACT_PATH_SEPARATOR = "/"; 
	
	private final String runOutputDir;
	private final String runName;
	private final String workGroupName;
	private String fileSeparator;
	

	public RunDirectoryStructureBase(String runDir, String runName,String workGroupName ) {
		this.runOutputDir=runDir;
		this.runName=runName;
		this.workGroupName=workGroupName;
		// The separator is guessed only when both runDir and runName are non-empty; otherwise it
		// stays null and the path getters will insert "null".
		if (StringUtils.isNotEmpty(runOutputDir) && StringUtils.isNotEmpty(runName))
			fileSeparator=parsePathSeperator(runDir, runName);
		
	}

	public RunDirectoryStructureBase(String runDir, String runName,String workGroupName, String fileSeparator) {
		this.runOutputDir=runDir;
		this.runName=runName;
		this.workGroupName=workGroupName;
		this.fileSeparator=fileSeparator;
	}
	
	/**
	 * Returns a JAVA style abstract/relative path (/ as separator).
	 * @return the path
	 */
	public static String abstractPath(String ... items) {
		return StringUtils.join(items,ABSTRACT_PATH_SEPARATOR);
	}
	
	
	/**
	 * This method will peek at last portion of the path to determine if 
	 * it is UNIX or Windows OS and deliver the correct path seperator character.
	 * @param fullPath path designated for seperator
	 * @param lastSubDir last subfolder in path starting from the right.
	 * @return the path
	 */
	private String parsePathSeperator (String fullPath, String lastSubDir) {
		// test the end of the path to see who we are going to be using for a seperator.
		char fileSep = fullPath.charAt(fullPath.length()-1);
		// A trailing '\' or '/' is taken as the separator directly.
		if (fileSep != '\\' && fileSep != '/') {
			// if the last character isn't a proper seperator then we check the next one over to 
			// see if we can see the seperator character we are looking for
			int sepPosition = fullPath.length()-lastSubDir.length()-1;
			fileSep = fullPath.charAt(sepPosition);
			if (fileSep != '\\' && fileSep != '/') {
				// if we can't find a seperator we give up and make it a linux file seperator
				fileSep = '/';
			}
		}
		// convert the file seperator string		
		return fileSep + "";
	}
	
	public String getDirectoryFullPath(String directory) {
		// No separator is added if fileSeparator is null; the result then contains the text "null"
		// between parts.
		return runOutputDir + fileSeparator + directory;
	}
	
	public String getRunOutputDir() {
		return runOutputDir;
	}

	public String getOutputCodeDirPath() {
		return getDirectoryFullPath(OUTPUT_CODE_DIR);
	}
	
	public String getOutputCodeSectionDirPath() {
		return getOutputCodeDirPath() +fileSeparator + OUTPUT_CODE_SECTIONS_SUBDIR ;
	}

	public String getOutputDataDirPath() {
		return getDirectoryFullPath(OUTPUT_DATA_DIR);
	}
	
	public String getOutputCubeDirPath(){
		return getDirectoryFullPath(OUTPUT_CUBE_DIR);
	}
	
	public String getOutputEnvDirPath() {
		return getDirectoryFullPath(OUTPUT_ENV_DIR);
	}
	
	public String getOutputLogsDirPath() {
		return getDirectoryFullPath(OUTPUT_LOGS_DIR);
	}
	
	public String getOutputResultsDirPath() {
		return getDirectoryFullPath(OUTPUT_RESULTS_DIR);
	}

	public String getOutputSummaryDirPath() {
		return getDirectoryFullPath(OUTPUT_SUMMARY_DIR);
	}
	
	public String getRunName() {
		return runName;
	}
	
	public String getWorkGroupName() {
		return workGroupName;
	}

	public String getFileSeparator() {
		return fileSeparator;
	}

	public void setFileSeparator(String fileSeparator) {
		this.fileSeparator = fileSeparator;
	}

	/** The folders of a run's directory that are made before it runs; a run kind names its own. */
	public java.util.Collection<DirectoryStructure> createDirectoryStructure() {
		return java.util.Collections.emptyList();
	}
}
