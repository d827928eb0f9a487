/*
 * Describes where one attribution analysis run keeps its files. It maps fixed relative paths of
 * log and generated-code files to result types, builds the output paths of three cubes, and builds
 * the tree of top-level folders for a run. Full paths join base-class output directories with
 * getFileSeparator(). Stored relative paths have any "/" replaced by that separator when they are
 * looked up. The children of the data folder come from the list given to the constructor.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.common.DirectoryStructure;
import com.ralnoro.risk.modimp.common.RunDirectoryStructureBase;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A description of the directory structure for a single Attribution Analysis run instance.
 */
public class AttributionAnalysisDirectoryStructure extends RunDirectoryStructureBase {
	
	/** Name value of the cube that contains data from the results of the first run. */
	public static final String run1CommonCubeDescriptor = "run1_common";

	public static final String factorsDescriptor = "factors";
	
	public static final String logicCubeDescriptor = "logic";
	
	/**
	 * Stored as the caller's list, not copied, so later changes to it appear in
	 * createDirectoryStructure.
	 */
	private final List<String> dataSubDirectories;

	
    /**
     * Each result type appears once here, so the reverse lookup in getResultFilePath finds at most
     * one path.
     */
    private static final Map<String, RunResultType> fixedResultFilePaths = new HashMap<String, RunResultType>();
    
    static {
    	fixedResultFilePaths.put(abstractPath("logs", "MIPCodeExecution.log"), RunResultType.runLog);
    	fixedResultFilePaths.put(abstractPath("logs", "MIPCodeExecution_Errors.log"), RunResultType.runErrorsFile);
    	fixedResultFilePaths.put(abstractPath("logs", "MIPCodeGeneration.log"), RunResultType.genCodeLog);
    	fixedResultFilePaths.put(abstractPath("logs", "MIPCodeGeneration_Errors.log"), RunResultType.genErrorsFile);    	
    	fixedResultFilePaths.put(abstractPath("code", "MIPGeneratedCode.sas"), RunResultType.sasCode);
    }    
    
	public AttributionAnalysisDirectoryStructure(String attributionName, String workGroupName, String attributionDir, List<String> dataSubDirectories) {
		super(attributionDir, attributionName, workGroupName);
		this.dataSubDirectories = dataSubDirectories;
	}
	
	public String getRun1CommonCubeDescriptor() {
		return run1CommonCubeDescriptor;
	}	

    public String getLogicCubeDescriptor() {
		return logicCubeDescriptor;
	}

	public String getFactorsDescriptor() {
		return factorsDescriptor;
	}
	
	public List<String> getDataSubDirectories() {
		return dataSubDirectories;
	}

	/**
	 * Scans the map entries and compares values by reference. It returns null for any type other
	 * than the five mapped ones.
	 */
	public static String getResultFilePath(RunResultType type) {
    	for (Map.Entry<String, RunResultType> entry : fixedResultFilePaths.entrySet()) {
    		if (entry.getValue() == type) {
    			return entry.getKey();
    		}
    	}
    	
    	return null;
    }
	
	public String getResultFileFullPath(RunResultType type) {
		// A type with no fixed path makes getResultFilePath return null, and replace then throws
		// NullPointerException.
		String subPath = getResultFilePath(type).replace("/", getFileSeparator());
		
		// For runLog, the result is the run output directory, a separator, then the logs path
		// converted to the platform separator.
		return getRunOutputDir() + getFileSeparator() + subPath;
	}	

	public String getOutputDataSubDirPath(String subDir) {
		String fullPath = getOutputDataDirPath();
		
		// A null or empty subDir returns the data directory itself, with no trailing separator.
		if (StringUtils.isNotEmpty(subDir)) {
			fullPath += getFileSeparator() + subDir;
		}
		
		return fullPath;		
	}

	/**
	 * Each cube path sits directly under the cube output directory and is named by its descriptor,
	 * for example ending in run1_common.
	 */
	public String getRun1CommonCubePath() {
		return getOutputCubeDirPath() + getFileSeparator() + getRun1CommonCubeDescriptor();
	}
    
	public String getLogicCubePath() {
		return getOutputCubeDirPath() + getFileSeparator() + getLogicCubeDescriptor();
	}
	
	public String getFactorsCubePath() {
		return getOutputCubeDirPath() + getFileSeparator() + getFactorsDescriptor();
	}

	/**
     * Construct a directory structure from the root directory of a single Attribution Analysis run instance.
     */
	@Override
	public Collection<DirectoryStructure> createDirectoryStructure() {
		ArrayList<DirectoryStructure> dirs = new ArrayList<DirectoryStructure>();
		
		// Environment
		DirectoryStructure dir = new DirectoryStructure("env");
		dirs.add(dir);
		
		// Data
		dir = new DirectoryStructure("data");
		dirs.add(dir);
		// A null or empty list leaves the data folder with no children.
		if (CollectionUtils.isNotEmpty(dataSubDirectories)) {
			for (String subDir : dataSubDirectories) {
				DirectoryStructure subDataDir = new DirectoryStructure(subDir);
				dir.getChildren().add(subDataDir);
			}
		}
		
		// Logs
		dir = new DirectoryStructure("logs");
		dirs.add(dir);
		
		// Results
		dir = new DirectoryStructure("results");
		dirs.add(dir);
		
		// Code
		dir = new DirectoryStructure("code");
		{
			// The code folder always gets a single fixed sections child.
			DirectoryStructure subCodeDir = new DirectoryStructure("sections");
			dir.getChildren().add(subCodeDir);
		}
		dirs.add(dir);
		
		// The folders are returned in this order: env, data, logs, results, code.
		return dirs;
	}
	
}
