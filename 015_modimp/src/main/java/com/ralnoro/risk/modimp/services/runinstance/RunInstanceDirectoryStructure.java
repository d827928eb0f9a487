/*
 * Describes the folder layout of a run instance's output and the fixed result files found in it. A
 * static table maps slash-joined relative paths such as "logs/MIPCodeExecution.log" to result
 * types, and getResultFilePath searches that table in reverse. Each instance holds one run's name,
 * workgroup, root folder, cube descriptor, results time and a map of dataset results that callers
 * fill through getResultFiles. setPathSeparator must be called before getDirectoryPath, because
 * the separator field starts out null. DIRECTORY_STRUCTURE is the folder tree of five top-level
 * folders, built once when the class loads.
 */
package com.ralnoro.risk.modimp.services.runinstance;


import com.ralnoro.risk.modimp.services.directory.ResultFileInfo;
import com.ralnoro.risk.modimp.common.DirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The directory structure of run instance results.
 */
public class RunInstanceDirectoryStructure
{
    public static final String OUTPUT_CODE_DIR = "code";
    public static final String OUTPUT_CODE_SECTIONS_SUBDIR = "sections";
    /**
     * The cube, results and summary constants all name the same "results" folder, so the tables
     * and the PDF registered under any of them share one directory.
     */
    public static final String OUTPUT_CUBE_DIR = "results";
    public static final String OUTPUT_DATA_DIR = "data";
    public static final String OUTPUT_ENV_DIR = "env";
    public static final String OUTPUT_LOGS_DIR = "logs";
    public static final String OUTPUT_RESULTS_DIR = "results";
    public static final String OUTPUT_SUMMARY_DIR = "results";

    public static final String SIMSTAT_TABLE_NAME = "simstat";
    public static final String SIMVAL_TABLE_NAME = "simval";
    public static final String POST_EXECUTION_PROGRAM_LOG = "MIPPostExecProgramExecution.log";


    /** As path separator for abstract naming of results. */
    public static final String ABSTRACT_PATH_SEPARATOR = "/";

    /**
     * Relative result path to result type, with 14 entries filled in by the static block. Each
     * type is registered once, so the reverse search in getResultFilePath has only one possible
     * answer.
     */
    private static final Map<String, RunResultType> fixedResultFilePaths = new HashMap<String, RunResultType>();

    /**
     * Result files of this run, keyed by name; this class never adds entries itself, callers put
     * them into the map returned by getResultFiles.
     */
    private final Map<String, ResultFileInfo> datasetResults = new HashMap<String, ResultFileInfo>();

    /** The data directory for the instance. */
    private final String runInstanceDir;

    /** The name of the run instance. */
    private final String runInstanceName;

    /** The workgroup of the run instance. */
    private final String workGroupName;
    
    /**
     * Null until setPathSeparator runs; getDirectoryPath joins with it, and Java string
     * concatenation would insert the text "null".
     */
    private String fileSeparator;

    /** The run specific cube descriptor. */
    private String cubeDescriptor;
    
    private Timestamp resultsTimestamp;

    /**
     * Static fields and blocks run in textual order, so this block depends on the map being
     * declared above it.
     */
    static
    {
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeExecution.log"), RunResultType.runLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeExecution_Errors.log"), RunResultType.runErrorsFile);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeGeneration.log"), RunResultType.genCodeLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeGeneration_Errors.log"), RunResultType.genErrorsFile);
        fixedResultFilePaths.put(abstractPath(OUTPUT_CODE_DIR, "MIPGeneratedCode.sas"), RunResultType.sasCode);
        // Scenario type instances
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPScenarioRegistration.log"), RunResultType.scenarioRegistrationLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, RunInstanceDirectoryStructure.POST_EXECUTION_PROGRAM_LOG), RunResultType.postExecutionProgramLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_CODE_DIR, "MIPPostExecutionProgram.sas"), RunResultType.postExecutionProgramSasCode);
        fixedResultFilePaths.put(abstractPath(OUTPUT_SUMMARY_DIR, "summary.sas7bdat"),
                        RunResultType.summaryTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_SUMMARY_DIR, "scenresults.sas7bdat"),
                        RunResultType.scenResultsTable);
        fixedResultFilePaths.put(
                        abstractPath(OUTPUT_SUMMARY_DIR, "transbalance.sas7bdat"),
                        RunResultType.transbalanceSummaryTable);
        // The key built here is "results/simstat.sas7bdat", using the same table name constant
        // that other code can reuse.
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, SIMSTAT_TABLE_NAME + ".sas7bdat"), RunResultType.simstatTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, SIMVAL_TABLE_NAME + ".sas7bdat"), RunResultType.simvalTable);        
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "MIPExecutionSummary.pdf"), RunResultType.execSummaryFile);
        
        
    }

    public RunInstanceDirectoryStructure(String runInstanceName, String workGroupName, String runInstanceDir)
    {
        super();

        this.runInstanceName = runInstanceName;
        this.workGroupName = workGroupName;
        this.runInstanceDir = runInstanceDir;
    }

    /**
     * Returns the shared static map itself, so a change made through it is seen by every caller
     * and by getResultFilePath.
     */
    public static Map<String, RunResultType> getFixedResultFilePath()
    {
        return fixedResultFilePaths;
    }
    
    /**
     * Linear scan of the fixed table by identity, e.g. sasCode gives "code/MIPGeneratedCode.sas";
     * a type not registered in the static block gives null.
     */
    public static String getResultFilePath(RunResultType type)
    {
        for (Map.Entry<String, RunResultType> entry : fixedResultFilePaths.entrySet())
        {
            if (entry.getValue() == type)
                return entry.getKey();
        }

        return null;
    }

    /**
     * Joins with "/" whatever the server's own separator is, e.g. ("logs", "a.log") becomes
     * "logs/a.log"; no items give an empty string.
     */
    public static String abstractPath(String... items)
    {
        return StringUtils.join(items, RunInstanceDirectoryStructure.ABSTRACT_PATH_SEPARATOR);
    }

    public String getWorkGroupName()
    {
        return workGroupName;
    }

    /**
     * Returns the first entry whose type matches; HashMap order is unspecified, so with two
     * entries of one type either may come back, and none gives null.
     */
    public ResultFileInfo getResultFile(RunResultType resultType)
    {
        for (Map.Entry<String, ResultFileInfo> resultEntry : datasetResults.entrySet())
        {
            if (resultEntry.getValue().getType() == resultType)
                return resultEntry.getValue();
        }

        return null;
    }

    /**
     * The live map, not a copy, so callers add results to it directly.
     */
    public Map<String, ResultFileInfo> getResultFiles()
    {
        return datasetResults;

    }

    public String getRunInstanceDir()
    {
        return runInstanceDir;
    }

    public String getRunInstanceName()
    {
        return runInstanceName;
    }

    /**
     * Example: dir "/runs/r1", separator "/" and folder "logs" give "/runs/r1/logs".
     */
    public String getDirectoryPath(String folderName)
    {
        return runInstanceDir + fileSeparator + folderName;
    }

    public String getCubeDescriptor()
    {
        return cubeDescriptor;
    }

    public void setCubeDescriptor(String cubeDescriptor)
    {
        this.cubeDescriptor = cubeDescriptor;
    }

    public Timestamp getResultsTimestamp() {
		return resultsTimestamp;
	}

	public void setResultsTimestamp(Timestamp resultsTimestamp) {
		this.resultsTimestamp = resultsTimestamp;
	}

	/**
	 * Keeps the text after the last "/", e.g. "logs/MIPCodeExecution.log" gives
	 * "MIPCodeExecution.log"; with no separator the whole string comes back, and a trailing "/" is
	 * dropped by split, so "logs/" gives "logs".
	 */
	public static String getFileName(String resultName)
    {
        String[] split = resultName.split(ABSTRACT_PATH_SEPARATOR);
        return split[split.length - 1];
    }

    /**
     * Initialized after the static block, because it is declared below it; the list and its nodes
     * are shared by all callers.
     */
    public static final Collection<DirectoryStructure> DIRECTORY_STRUCTURE = createDirectoryStructure();

    /**
     * Builds env, data, logs, results and code in that order, with sections nested under code.
     */
    private static Collection<DirectoryStructure> createDirectoryStructure()
    {
        ArrayList<DirectoryStructure> dirs = new ArrayList<DirectoryStructure>();
        DirectoryStructure dir = new DirectoryStructure(OUTPUT_ENV_DIR);
        dirs.add(dir);

        dir = new DirectoryStructure(OUTPUT_DATA_DIR);
        dirs.add(dir);

        dir = new DirectoryStructure(OUTPUT_LOGS_DIR);
        dirs.add(dir);

        dir = new DirectoryStructure(OUTPUT_RESULTS_DIR);
        dirs.add(dir);

        dir = new DirectoryStructure(OUTPUT_CODE_DIR);
        DirectoryStructure subDir = new DirectoryStructure(OUTPUT_CODE_SECTIONS_SUBDIR);
        dir.getChildren().add(subDir);
        dirs.add(dir);

        return dirs;
    }

	public void setPathSeparator(String serverFileSeparator) {
		this.fileSeparator = serverFileSeparator;
		
	}

}
