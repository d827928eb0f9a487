/*
 * Generates and submits a SAS program that writes backtesting metrics for a run instance to a CSV
 * file and, if one is named, to an output data set. The main method assigns two temporary librefs,
 * one on the run instance directory and one on its results directory. It builds init code plus one
 * report macro call that reads the name-mapping and scentrans data sets through those librefs,
 * submits it, and then attempts to clear both librefs whatever the outcome. Every submission for
 * one report happens while holding the workspace object's monitor.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.codegen.util.CodeGenUtils;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.text.Message;

import java.sql.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates backtesting metrics report in MRM CSV format
 */
public class BacktestingMrmCsvReportHelper {
  private static final Logger logger = Logger.getLogger(BacktestingMrmCsvReportHelper.class);
 
  /**
   * Delegates with a null output data set, which reaches the macro as an empty rskmimpl_output_ds
   * value.
   */
  public static void createBacktestingMetricsCSVReport(String outputCSVFileName, RunDirectoryStructure runInstanceDirs, RunInstanceRep runInstance, Date executionDate,
      DirectoryService directoryService, WorkspaceServiceInterface workspaceServiceInterface) throws Exception {

    createBacktestingMetricsCSVReport(outputCSVFileName, null, runInstanceDirs, runInstance, executionDate, directoryService, workspaceServiceInterface);
  }
  
  public static void createBacktestingMetricsCSVReport(String outputCSVFileName, String outputDataSetName, RunDirectoryStructure runInstanceDirs, RunInstanceRep runInstance, Date executionDate,
      DirectoryService directoryService, WorkspaceServiceInterface workspaceServiceInterface) throws Exception {

    String runPath = runInstanceDirs.getRunInstanceDir();    
    String tempRunLibrefName = DirectoryHelper.getIndexedLibname("_MIPBM");

    String runResultPath = runInstanceDirs.getDirectoryPath("results");    
    String tempResultLibrefName = DirectoryHelper.getIndexedLibname("_MIPBM");

    // The name-mapping data set is read through the run directory libref and scentrans through the
    // results libref.
    String nameMappingDataSet = tempRunLibrefName + "." + "_metric_variable_method_names";
    String scentransDataSet = tempResultLibrefName + "." + "scentrans"; 
        
    StringBuilder sasCode = new StringBuilder();
    sasCode.append(generateInitCode(directoryService));
    sasCode.append("\n");
    sasCode.append(generateCSVReportMacroCode(outputCSVFileName, outputDataSetName, scentransDataSet, nameMappingDataSet, runInstance, executionDate));

    // The lock spans libname assignment, the report and cleanup, so another thread synchronizing
    // on the same workspace object cannot submit code between these steps.
    synchronized (workspaceServiceInterface) {
      try { 
        defineLibname(tempRunLibrefName, runPath, workspaceServiceInterface); 
        defineLibname(tempResultLibrefName, runResultPath, workspaceServiceInterface); 
        
        SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, sasCode.toString());
        sh.submitSASCode();
      } catch (Exception e) {
        logger.error("Failed to generate backtesting MRM CSV report " + outputCSVFileName);
        throw e;
      } finally {
        clearLibname(tempRunLibrefName, workspaceServiceInterface);
        clearLibname(tempResultLibrefName, workspaceServiceInterface);
      }    
    }
  }
  
  /**
   * Emits two lines: %rskmimpl, then %rskmimpl_workgroup given the custom-code directory path
   * quoted with CodeGenUtils.bquote.
   */
  private static String generateInitCode(DirectoryService directoryService) {
    String sasCustomCodePath = directoryService.getDirPath(DirectoryType.SAS_CUSTOME_CODE);
    
    StringBuilder initCode = new StringBuilder(100);
    initCode.append("%rskmimpl;\n");
    initCode.append("%rskmimpl_workgroup(rskmimpl_workgroup_path="+CodeGenUtils.bquote(sasCustomCodePath)+");\n");
    return initCode.toString();
  }
  
  /**
   * Fills placeholders {0} to {9} of the template in order through Message.format. The CSV path
   * and model version are quoted with bquote, but the model name is not. A null output data set,
   * or a run without a modeling system, yields empty values for those parameters. The result date
   * is the run's as-of date and the execution date is the caller's, both rendered as SAS date
   * strings.
   */
  private static String generateCSVReportMacroCode(String outputCSVFile, String outputDataSet, String scentransDataSet, String nameMappingDataSet, 
      RunInstanceRep runInstance, Date executionDate) {
    
    String codeFmt = 
        "%rskmimpl_backtesting_csv_report(rskmimpl_metric_scentrans_ds={0},\n" + 
        "                                 rskmimpl_metric_name_mapping_ds={1},\n" + 
        "                                 rskmimpl_output_csv_file={2},\n" + 
        "                                 rskmimpl_output_ds={3},\n" + 
        "                                 rskmimpl_model_type={4},\n" + 
        "                                 rskmimpl_model_id={5},\n" +        
        "                                 rskmimpl_model_version={6},\n" +
        "                                 rskmimpl_source_key={7},\n" +
        "                                 rskmimpl_result_date={8},\n" +
        "                                 rskmimpl_execution_date={9});\n";

    String sasCode = Message.format(codeFmt, new Object[] {
        scentransDataSet,  // {0}
        nameMappingDataSet, // {1}
        CodeGenUtils.bquote(outputCSVFile), // {2}
        StringUtils.defaultString(outputDataSet), // {3}
        "Modeling System", // {4}
        StringUtils.defaultString(runInstance.getModelingSystem() == null ? "" : runInstance.getModelingSystem().getName()), // {5}
        StringUtils.defaultString(runInstance.getModelingSystem() == null ? "" : CodeGenUtils.bquote(runInstance.getModelingSystem().getEntityVersion())), // {6}
        "MIP", // {7}
        CodeGenUtils.sasDateString(runInstance.getRunAsOfDateDate()), // {8}
        CodeGenUtils.sasDateString(executionDate) // {9}
   });
    
    return sasCode;
  }
  
  /**
   * Submits the JdbcUtil libname statement with a closing semicolon; a SASSubmitException is
   * rethrown unchecked.
   */
  private static void defineLibname(String tempLibrefName, String librefPath, WorkspaceServiceInterface workspaceServiceInterface) {
    try {
      String libnameStmt = JdbcUtil.createLibnameStatement(librefPath, tempLibrefName);
      SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, (libnameStmt + ";"));
      sh.submitSASCode();
    } catch (SASSubmitException e) {
      throw new RuntimeException(e);
    }    
  }

  /**
   * Submitting libname with no path deassigns the libref; any error is logged and swallowed, so
   * cleanup cannot throw.
   */
  private static void clearLibname(String libname, WorkspaceServiceInterface workspaceServiceInterface) {
    try {
      String libnameStmt = String.format("libname %s;", libname);
      SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, libnameStmt);
      sh.submitSASCode();
    } catch (Exception e) {
      logger.error("Failed to clear libname " + libname, e);
    }    
  }  
  
}
