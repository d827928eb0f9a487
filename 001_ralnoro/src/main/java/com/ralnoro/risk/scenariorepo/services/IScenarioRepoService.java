package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.risk.common.rest.JsonPatch;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Operations on scenario meta and scenario horizon data objects.
 * <p>
 * Provided by the scenario repository back-end, this interface provides the mechanism 
 * for the storage and retrieval of simple scenario data objects which may contain 
 * multiple time horizon stress values for risk factor variables.
 *
 */
public interface IScenarioRepoService
  {
  /**
   * Locate a scenario and return its meta data.
   *
   * @param scenId unique scenario identifier
   * @return the meta data or null if no meta data exists
   */
   public Scenario getScenario(int scenId);
  /**
   * Retrieve meta data for the subset of scenarios filtered by the name expression filter.
   *
   * @param filter
   * @return filtered meta data stresses or an empty array
   */
   public List<Scenario> getScenarios(Expression filter);
  /**
   * Retrieve stored scenario horizon data.
   *
   * @param scenId unique scenario identifier
   * @return horizon data or null if no horizon data exists
   */
   public ScenarioDetails getScenarioData(int scenId);
  /**
   * Retrieve stored scenario horizon data.
   *
   * @param scenIds unique scenario identifiers
   * @return horizon data or null if no horizon data exists
   */
   public List<ScenarioDetails> getScenarioData(List<Integer> scenIds);
  /**
   * Retrieve contents for the subset of fully expanded scenarios filtered by the 
   * name expression filter.
   *
   * @param filter
   * @return filtered horizon stresses or an empty array
   */
   public List<ScenarioDetails> getScenarioData(Expression filter);
   /**
    * Returns horizon data for the scenarios that match the filter.
    */
   public List<ScenarioDetails> getScenarioHorizons(Expression filter);
   
  /**
   * Generate the meta data for the scenario.
   *
   * @param Scenario
   * @return the "fleshed-out" scenario meta data
   */
   public ScenarioDetails createScenario(ScenarioDetails Scenario);

  /**
   * Update the meta data and horizon data for new horizon values.
   *
   * @param scenDetails
   * @return the modified scenario meta data
   */
   public ScenarioDetails updateScenario(ScenarioDetails scenDetails);
  
  /**
   * Set locked and locked date 
   * 
   * @param scenId
   * @param locked
   * @param date
   * @return the scenario with updated details
   */
   public Scenario setScenarioLocked(int scenId, boolean locked, Date date);

  /**
   * Retrieve the scenario meta data contents of the list of scenarios.
   *
   * @param scnrioList
   * @return formatted meta data reports
   */
   public List<List<ScenarioDetails>> generateReport(List<ScenarioDetails> scnrioList);

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as Excel content contained 
   * in an input stream.
   *
   * @param stream
   * @param baseDate
   * @param sourceName
   * @return compiled horizon data or null if none exist
   * @throws IOException
   * @throws SQLException
   */
   public List<ScenarioDetails> readExcelScenarios(InputStream stream, Date baseDate, String sourceName)
   throws IOException, SQLException;

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as Excel content contained 
   * in a file.
   *
   * @param file
   * @param sheetName
   * @param baseDate
   * @param advancedOpts
   * @return compiled horizon data or null if none exist
   * @throws SQLException
   */
   public List<ScenarioDetails> readExcelScenarios(String file, String sheetName, Date baseDate, String advancedOpts)
   throws SQLException;

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as dataset data contained 
   * in a library table.
   *
   * @param nlsOpname
   * @param libName
   * @param baseDate
   * @param advancedOpts
   * @return compiled horizon data or null if none exist
   * @throws SQLException
   */
   public List<ScenarioDetails> readDatasetScenarios(String nlsOpname, String libName, Date baseDate, String advancedOpts)
   throws SQLException;

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as dataset data contained 
   * in an input stream.
   *
   * @param stream
   * @param tabName
   * @param baseDate
   * @param advancedOpts
   * @return compiled horizon data or null if none exist
   * @throws SQLException
   */
   public List<ScenarioDetails> readDatasetScenarios(InputStream stream,
                                                                     String tabName, Date baseDate, String advancedOpts)
   throws SQLException;

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as CSV data contained 
   * in an input stream.
   *
   * @param stream
   * @param delim
   * @param baseDate
   * @param advancedOpts
   * @return compiled horizon data or null if none exist
   * @throws SQLException
   */
   public List<ScenarioDetails> readCSVScenarios(InputStream stream, String delim, Date baseDate, String advancedOpts)
   throws SQLException;

  /**
   * Parse and submit the meta data for any incoming scenario data supplied as CSV data contained 
   * in a file.
   *
   * @param fileName
   * @param delim
   * @param baseDate
   * @param advancedOpts
   * @return compiled horizon data or null if none exist
   * @throws SQLException
   */
   public List<ScenarioDetails> readCSVScenarios(String fileName, String delim, Date baseDate, String advancedOpts)
   throws SQLException;
   
  /**
   * Parse and store the meta data and stress values for any incoming scenario data.
   *
   * @param scnrioList
   * @return compiled horizon data or null if none exist
   */
   public List<Scenario> importScenarios(List<ScenarioDetails> scnrioList);
   
   /**
    * Remove the scenario horizon data and implicitly the scenario meta data.
    *
    * @param identifier
    * @param force
    */
   public void removeScenario(Scenario identifier, boolean force);
   
    /**
     * Validate/apply patch/combine with original scenario metadata.
     *
     * @param patch
     * @param validateOnly
     * @return
     */
   public List<Scenario> patchScenarios(JsonPatch patch, boolean validateOnly);

    /**
     * Return the SharedItems "Public" work group name.
     *
     * @return
     */
   public String getPublicWorkGroupName();

    /**
     * Assign the list of scenarios to the group.
     *
     * @param scenariosDetailList
     * @param groupName
     */
   public void assignToWorkGroup(List<ScenarioDetails> scenariosDetailList, String groupName);
   
    /**
     * Check the work group.
     *
     * @param updateAction_MODIFY
     * @param workGroupNumber
     * @param workgroupName
     * @throws LocalizedException
     */
   public void doCheckWorkGroup(String updateAction_MODIFY, int workGroupNumber, String workgroupName) throws LocalizedException;

   }
