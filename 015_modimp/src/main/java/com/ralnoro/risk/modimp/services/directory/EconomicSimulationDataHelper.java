/*
 * Checks that an econ simulation data set has the expected layout and fills an
 * EconSimulationDataRep with its econ variable count, row count, draw count and max horizon.
 * Column names are read over a SAS JDBC connection after a libname is assigned to the data
 * directory. The counts come from a generated SAS program submitted through the workspace service
 * and are read back as macro variables. The rep is written step by step, so when a
 * MimBadRequestException is thrown it may already hold some of these values.
 */
package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.ColumnListCallback;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Helper to validate the structure and content of econ simulation input data sets.
 */
class EconomicSimulationDataHelper {

  private static final Logger logger = Logger.getLogger(EconomicSimulationDataHelper.class);

  /**
   * Names of the macro variables read back after submission; each must match a symput name in the
   * generated SAS program.
   */
  private static final String ROW_COUNT_MACRO_VAR = "row_count";
  private static final String DRAW_COUNT_OUT_VAR = "draw_count";
  private static final String MAX_HORIZON_OUT_VAR = "max_horizon";

  /**
   * Columns that are not econ variables; every column left after removing these counts as an econ
   * variable, and analysisname is dropped when present although it is not required.
   */
  private static final List<String> ECON_SIMULATION_DATA_FIXED_COLUMNS = Arrays.asList(
      "simulationtime",
      "simulationreplication",
      "_date_",
      "analysisname");

  /**
   * Missing any one of these rejects the data set; containsAll compares names exactly, so case
   * matters.
   */
  private static final List<String> ECON_SIMULATION_DATA_REQUIRED_COLUMNS = Arrays.asList(
      "simulationtime",
      "simulationreplication",
      "_date_");

  /**
   * Throws MimBadRequestException when a required column is missing, when no econ variable column
   * remains, or when rows differ from draws times horizon; failures of the SAS submission come out
   * of submitSASCode.
   */
  public static void populateEconomicSimulationData(EconSimulationDataRep econSimulationDataRep,
      String econSimulationDir, String econSimulationDataId, JdbcTemplate sasJdbcTemplate,
      WorkspaceServiceInterface workspaceServiceInterface) throws GeneralServiceExceptionHolder, Exception {

    // Defining the LIB
    String econSimulationLib = "_PMIMPS";
    // The libname must exist before the column query, which addresses the data set as _PMIMPS with
    // the id upper-cased.
    sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(econSimulationDir, econSimulationLib));
    List<String> columns = sasJdbcTemplate.execute(new ColumnListCallback(econSimulationLib,
        econSimulationDataId.toUpperCase()));

    if (!columns.containsAll(ECON_SIMULATION_DATA_REQUIRED_COLUMNS)) {
      throw new MimBadRequestException(MimErrorType.BAD_ECON_SIMULATION_DATA,
          MessageFormat.format(Messages
              .getString("ImplementationServiceImpl.error.runinstance.econsimuldata.EconSimulationDataNotFound.fmt"),
              econSimulationDataId));
    }

    // removeAll changes the list returned by the callback; e.g. simulationtime,
    // simulationreplication, _date_, analysisname, gdp, cpi leaves gdp and cpi, so the count set
    // below is 2.
    columns.removeAll(ECON_SIMULATION_DATA_FIXED_COLUMNS);
    if (columns.size() == 0) {
      logger.error(String.format("No econ variables found for \"%s\"", econSimulationDataId));
      throw new MimBadRequestException(MimErrorType.BAD_ECON_SIMULATION_DATA,
          MessageFormat.format(Messages
              .getString("ImplementationServiceImpl.error.runinstance.econsimuldata.EconSimulationDataNotFound.fmt"),
              econSimulationDataId));
    }

    econSimulationDataRep.setEconVariableCount(columns.size());

    // The program must be submitted before the macro variables are fetched, because it is what
    // sets them.
    String sasCode = getEconSimulationDataInfoMacro(econSimulationDir, econSimulationDataId);

    // Calculate counts
    SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, sasCode);

    // Submit the program and throw an exception in case of error.
    sh.submitSASCode();

    // Retrieving macro variables
    List<String> items = Arrays.asList(new String[] { MAX_HORIZON_OUT_VAR, DRAW_COUNT_OUT_VAR, ROW_COUNT_MACRO_VAR });
    DataServiceInterface dataService = workspaceServiceInterface.getDataService(null);
    GetOutputVariablesResponse outputVariables = SubmitUtils.getMacroOutputVars(items, dataService);
    econSimulationDataRep.setRowCount(getIntVar(outputVariables, ROW_COUNT_MACRO_VAR));
    econSimulationDataRep.setDrawCount(getIntVar(outputVariables, DRAW_COUNT_OUT_VAR));
    econSimulationDataRep.setMaxHorizon(getIntVar(outputVariables, MAX_HORIZON_OUT_VAR));

    // Example: 100 draws with a max horizon of 12 need exactly 1200 rows; 1199 or 1201 rows fail.
    // Both factors come from the single row the SAS program reads last.
    if (econSimulationDataRep.getRowCount().intValue() != econSimulationDataRep.getDrawCount()
        .intValue() * econSimulationDataRep.getMaxHorizon().intValue()) {
      throw new MimBadRequestException(
          MimErrorType.BAD_ECON_SIMULATION_DATA,
          MessageFormat.format(Messages
              .getString("DirectoryServiceImpl.Error.InvalidEconSimulationData.WrongDrawOrHorizon.txt"),
              econSimulationDataRep.getMaxHorizon(), econSimulationDataRep.getDrawCount(),
              econSimulationDataRep.getRowCount()));
    }
  }

  /**
   * Throws NumberFormatException if the macro variable is missing or not an integer. SAS symput of
   * a number can carry leading blanks, so the value is trimmed before parsing.
   */
  private static int getIntVar(GetOutputVariablesResponse outputVariables, String varName) {
    String value = SubmitUtils.getMacroVariableValue(outputVariables, varName);
    return Integer.parseInt(value == null ? null : value.trim());
  }

  /**
   * Doubles embedded single quotes so the value stays one SAS literal; e.g. a'b becomes 'a''b'.
   */
  private static String quoteSasString(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  /**
   * Builds two DATA _null_ steps on a temporary _mipsim libname, which is cleared at the end. The
   * first opens the data set, writes an ERROR line and aborts if open returns 0, and stores the
   * physical count (nobs, deleted rows included) and the logical count (nlobs, deleted rows
   * excluded).
   */
  private static String getEconSimulationDataInfoMacro(String econSimulationDir, String econSimulationDataId) {
    StringBuilder macro = new StringBuilder();
    // Passed to open() as a quoted character literal and reused by both steps.
    String dataSetRef = quoteSasString("_mipsim." + econSimulationDataId);
    // The second step walks backward from the last physical row with fetchobs, which returns 0
    // once a row is read, so deleted rows at the end are skipped; it stops scanning below position
    // row_count. simulationtime and simulationreplication of the row it lands on become
    // max_horizon and draw_count.
    return macro.append("libname _mipsim ").append(quoteSasString(econSimulationDir)).append(";\n")

        .append("data _null_;\n")

        // derivation of row_count and nobs_count
        .append(" dsid = open(").append(dataSetRef).append(");\n")
        .append(" if dsid = 0 then do;\n")
        .append("    put ").append(quoteSasString("ERROR: Failed to open the data set " + econSimulationDataId))
        .append(";\n")
        .append("    abort;\n")
        .append(" end;\n")
        .append(" nobs_count = attrn(dsid,'nobs');\n")
        .append(" row_count = attrn(dsid, 'nlobs');\n")
        .append(" call symput('row_count', row_count);\n")
        .append(" call symput('nobs_count', nobs_count);\n")
        .append(" rc = close(dsid);\n")
        .append(" run;\n")
        .append("\n")

        // read the last existing row to get max_horizon and draw_count
        .append("data _null_;\n")
        .append(" dsid = open(").append(dataSetRef).append(");\n")
        .append(" pos=&nobs_count;\n")
        .append(" rc=1;\n")
        .append(" do while ( rc ne 0 and pos>=&row_count );\n")
        .append("    rc=fetchobs(dsid, pos);\n")
        .append("    pos=pos-1;\n")
        .append(" end;\n")
        .append(" simulationtime=getvarn(dsid, varnum(dsid, 'simulationtime'));\n")
        .append(" simulationreplication=getvarn(dsid, varnum(dsid, 'simulationreplication'));\n")
        .append(" rc=close(dsid);\n")
        .append(" call symput(\"max_horizon\", simulationtime);\n")
        .append(" call symput(\"draw_count\", simulationreplication);\n")
        .append(" stop;\n")
        .append("run;\n")
        .append("libname _mipsim;")
        .toString();
  }
}
