/*
 * Describes the on-disk layout of a run instance: fixed subfolder names, a static table from
 * slash-separated relative paths of known output files to their RunResultType, and the top-level
 * folder tree in DIRECTORY_STRUCTURE. Relative paths are built with abstractPath using '/'.
 * getResultFileFullPath turns them into server paths by swapping '/' for the separator set through
 * setPathSeparator and prefixing the run directory. Each instance also holds a mutable map of
 * dataset results, a cube descriptor and a results timestamp. setPathSeparator must be called
 * before any full-path method, because those concatenate fileSeparator directly.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.common.DirectoryStructure;
import com.ralnoro.risk.modimp.services.directory.ResultFileInfo;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RunDirectoryStructure {

    /**
     * Subdirectory directory for results code. 
     */
    public static final String OUTPUT_CODE_DIR = "code";

    /**
     * Subdirectory directory for results code sections. 
     */
    public static final String OUTPUT_CODE_SECTIONS_SUBDIR = "sections";

    /**
     * Subdirectory for results cube. 
     */
    public static final String OUTPUT_CUBE_DIR = "results";
    
    /**
     * Subdirectory for generated sas datasets. 
     */
    public static final String OUTPUT_DATA_DIR = "data";

    /**
     * Subdirectory for SAS environment files. 
     */
    public static final String OUTPUT_ENV_DIR = "env";

    /**
     * Subdirectory for results logs. 
     */
    public static final String OUTPUT_LOGS_DIR = "logs";

    /**
     * Subdirectory for results. 
     */
    public static final String OUTPUT_RESULTS_DIR = "results";

    /**
     * Subdirectory for run summary file. 
     */
    public static final String OUTPUT_SUMMARY_DIR = "results";

    /**
     * Base name of the simstat table; the fixed-path map registers it under results with a
     * .sas7bdat suffix.
     */
    public static final String SIMSTAT_TABLE_NAME = "simstat";

    public static final String SIMVAL_TABLE_NAME = "simval";

    /**
     * Shared with the fixed-path map, which registers it under logs as the post-execution program
     * log.
     */
    public static final String POST_EXECUTION_PROGRAM_LOG = "MIPPostExecProgramExecution.log";
    
    /**
     * Fixed-size list that holds only the results folder name.
     */
    public static final List<String> FLEXIBLE_RESULTS_FOLDERS = Arrays.asList(OUTPUT_RESULTS_DIR);
    
    /**
     * Name of the econdata SAS7BDAT dataset
     */
    public static final String ECON_SCENARIO_DATASET_NAME = "econdata_scenarios";
    
    /**
     * Name of the readvars SAS7BDAT dataset
     */
    public static final String ECON_READVARS_DATASET_NAME = "econdata_readvars";
    
    public static final String TRANSBALANCE_DATASET_NAME = "transbalance";
    
    /**
     * Same base name as TRANSBALANCE_DATASET_NAME plus the .sas7bdat suffix; the fixed-path map
     * registers it under results.
     */
    public static final String TRANSBALANCE_FILE_NAME = "transbalance.sas7bdat";
    
    /**
     * Separator used inside every relative path key, independent of the server's file separator.
     */
    public static final String ABSTRACT_PATH_SEPARATOR = "/";

    /**
     * A code name format for a directory to be used as mocked in a unit test
     */
    public static final String TEST_RUN_INSTANCE_DIRECTORY = "~__T3st_d1rect0ry__4S@S~";
    
    /**
     * Keys are relative paths such as "logs/MIPCodeExecution.log". Each of the 17 values appears
     * only once, which lets getResultFilePath do a reverse lookup. The map is a plain HashMap
     * filled once in the static block, and getFixedResultFilePath hands it out directly.
     */
    private static final Map<String, RunResultType> fixedResultFilePaths = new HashMap<>();
    static {
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeExecution.log"), RunResultType.runLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeExecution_Errors.log"), RunResultType.runErrorsFile);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeGeneration.log"), RunResultType.genCodeLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPCodeGeneration_Errors.log"), RunResultType.genErrorsFile);
        fixedResultFilePaths.put(abstractPath(OUTPUT_CODE_DIR, "MIPGeneratedCode.sas"), RunResultType.sasCode);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MIPScenarioRegistration.log"), RunResultType.scenarioRegistrationLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, "MRMDataExport.log"), RunResultType.mrmDataExportLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_LOGS_DIR, POST_EXECUTION_PROGRAM_LOG), RunResultType.postExecutionProgramLog);
        fixedResultFilePaths.put(abstractPath(OUTPUT_CODE_DIR, "MIPPostExecutionProgram.sas"), RunResultType.postExecutionProgramSasCode);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "summary.sas7bdat"), RunResultType.summaryTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "scentrans.sas7bdat"), RunResultType.scenResultsTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "backtest_metrics.sas7bdat"), RunResultType.backtestMetricsTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, TRANSBALANCE_FILE_NAME), RunResultType.transbalanceSummaryTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, SIMSTAT_TABLE_NAME + ".sas7bdat"), RunResultType.simstatTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, SIMVAL_TABLE_NAME + ".sas7bdat"), RunResultType.simvalTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "analysis_results.sas7bdat"), RunResultType.attributionResultsTable);
        fixedResultFilePaths.put(abstractPath(OUTPUT_RESULTS_DIR, "MIPExecutionSummary.pdf"), RunResultType.execSummaryFile);
    }

    /**
     * Result files for this run, keyed by name. This class never fills the map itself; callers add
     * entries through the live map returned by getResultFiles.
     */
    private final Map<String, ResultFileInfo> datasetResults = new HashMap<>();
    
    private final String runInstanceDir;
    private final String runInstanceName;
    private final String workGroupName;
    /**
     * Null until setPathSeparator is called; every full-path method uses it.
     */
    private String fileSeparator;
    private String cubeDescriptor;
    private Timestamp resultsTimestamp;

    /**
     * Static initializers run in textual order, so this is built after fixedResultFilePaths; it
     * depends only on folder-name constants.
     */
    public static final Collection<DirectoryStructure> DIRECTORY_STRUCTURE = createDirectoryStructure();

    /**
     * Name, work group and directory are fixed at construction; the separator, cube descriptor and
     * timestamp are set later through setters.
     */
    public RunDirectoryStructure(final String runInstanceName, final String workGroupName, final String runInstanceDir) {
        this.runInstanceName = runInstanceName;
        this.workGroupName = workGroupName;
        this.runInstanceDir = runInstanceDir;
    }

    public static Map<String, RunResultType> getFixedResultFilePath() {
        return fixedResultFilePaths;
    }

    /**
     * Reverse lookup by a linear scan of the fixed map; returns null for a type with no fixed
     * path. Because each type appears only once, HashMap iteration order does not change the
     * result.
     */
    public static String getResultFilePath(final RunResultType type) {
        for (final Map.Entry<String, RunResultType> entry : fixedResultFilePaths.entrySet()) {
            if (entry.getValue() == type) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Joins the items with '/', so ("logs", "MRMDataExport.log") gives "logs/MRMDataExport.log".
     */
    public static String abstractPath(final String ... items) {
        return StringUtils.join(items, ABSTRACT_PATH_SEPARATOR);
    }

    public String getWorkGroupName() {
        return workGroupName;
    }

    /**
     * Linear scan that returns the first entry of the given type, or null when none matches. If
     * several entries share a type, HashMap order decides which one is returned.
     */
    public ResultFileInfo getResultFile(final RunResultType resultType) {
        for (final Map.Entry<String, ResultFileInfo> resultEntry : datasetResults.entrySet()) {
            if (resultEntry.getValue().getType() == resultType) {
                return resultEntry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the field itself, not a copy, so callers' additions and removals change this
     * object's state.
     */
    public Map<String, ResultFileInfo> getResultFiles() {
        return datasetResults;
    }

    public String getRunInstanceDir() {
        return runInstanceDir;
    }

    public String getRunInstanceName() {
        return runInstanceName;
    }

    /**
     * Only the sections folder is nested. With run dir "/runs/r1" and separator "/", "sections"
     * yields "/runs/r1/code/sections" while "logs" yields "/runs/r1/logs". folderName must not be
     * null.
     */
    public String getDirectoryPath(final String folderName) {
        if (folderName.equals(OUTPUT_CODE_SECTIONS_SUBDIR)) {
            return runInstanceDir + fileSeparator + OUTPUT_CODE_DIR + fileSeparator + folderName;
        }
        return runInstanceDir + fileSeparator + folderName;
    }

    public String getCubeDescriptor() {
        return cubeDescriptor;
    }

    public void setCubeDescriptor(final String cubeDescriptor) {
        this.cubeDescriptor = cubeDescriptor;
    }

    public Timestamp getResultsTimestamp() {
        return resultsTimestamp;
    }

    public void setResultsTimestamp(final Timestamp resultsTimestamp) {
        this.resultsTimestamp = resultsTimestamp;
    }
    
    /**
     * Splits on '/' and keeps the last piece, so "results/summary.sas7bdat" gives
     * "summary.sas7bdat"; a name with no slash comes back whole.
     */
    public static String getFileName(final String resultName) {
        final String[] split = resultName.split(ABSTRACT_PATH_SEPARATOR);
        return split[split.length - 1];
    }
    
    /**
     * Builds five top-level folders (env, data, logs, results and code), with sections as the only
     * child of code; getDirectoryPath mirrors that nesting.
     */
    private static Collection<DirectoryStructure> createDirectoryStructure() {
        final ArrayList<DirectoryStructure> dirs = new ArrayList<>();
        DirectoryStructure dir = new DirectoryStructure(OUTPUT_ENV_DIR);
        dirs.add(dir);
        dir = new DirectoryStructure(OUTPUT_DATA_DIR);
        dirs.add(dir);
        dir = new DirectoryStructure(OUTPUT_LOGS_DIR);
        dirs.add(dir);
        dir = new DirectoryStructure(OUTPUT_RESULTS_DIR);
        dirs.add(dir);
        dir = new DirectoryStructure(OUTPUT_CODE_DIR);
        final DirectoryStructure subDir = new DirectoryStructure(OUTPUT_CODE_SECTIONS_SUBDIR);
        dir.getChildren().add(subDir);
        dirs.add(dir);
        return dirs;
    }
    
    public void setPathSeparator(final String serverFileSeparator) {
        this.fileSeparator = serverFileSeparator;
    }
    
    public String getPathSeparator() {
        return fileSeparator;
    }

    /**
     * Uses the descriptor stored by setCubeDescriptor, so that setter must be called first.
     */
    public String getCubeDescFullPath() {
        return getCubeDescFullPath(cubeDescriptor);
    }

    /**
     * Descriptor files land in the results folder, since OUTPUT_CUBE_DIR and OUTPUT_RESULTS_DIR
     * hold the same value.
     */
    public String getCubeDescFullPath(final String cubeDesc) {
        return runInstanceDir + fileSeparator + OUTPUT_CUBE_DIR + fileSeparator + cubeDesc;
    }

    /**
     * Converts the relative key to server form. With separator "\" and run dir "D:\r1", runLog
     * becomes "D:\r1\logs\MIPCodeExecution.log". The type must be one present in the fixed-path
     * map.
     */
    public String getResultFileFullPath(final RunResultType type) {
        final String subPath = getResultFilePath(type).replace(ABSTRACT_PATH_SEPARATOR, fileSeparator);
        return runInstanceDir + fileSeparator + subPath;
    }
}
