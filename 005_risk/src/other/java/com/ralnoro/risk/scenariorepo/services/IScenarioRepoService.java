/*
 * Declares the scenario repository operations: lookups of scenarios and their data by id, id list
 * or filter expression; horizon and variable queries; updates and reports; and reading scenarios
 * from Excel or SAS dataset input. It also covers importing the read scenarios, removing a
 * scenario and setting its lock state.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.risk.scenariorepo.beans.Scenario;
import com.ralnoro.risk.scenariorepo.beans.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.beans.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface IScenarioRepoService {
    Scenario getScenario(int scenarioId);

    List<Scenario> getScenarios(Expression filter);

    ScenarioDetails getScenarioData(int scenarioId);
    List<ScenarioDetails> getScenarioData(List<Integer> scenarioIds);
    List<ScenarioDetails> getScenarioData(Expression scenarioFilter);

    List<ScenarioDetails> getScenarioHorizons(Expression filter);

    List<Variable> getScenarioVariables(int scenarioId);

    ScenarioDetails updateScenario(ScenarioDetails input);

    /**
     * Takes a list of scenario details and returns a report grouped as a list of lists.
     */
    List<List<ScenarioDetails>> generateReport(List<ScenarioDetails> input);

    // Used for reading scenarios from excel and dataset input
    List<ScenarioDetails> readExcelScenarios(InputStream excelStream, Date historyDate) throws IOException, SQLException;
    /**
     * Reads a dataset given by a server directory and file name.
     */
    List<ScenarioDetails> readDatasetScenarios(String base_dir, String dataset_filename, Date historyDate) throws SQLException;
    /**
     * Reads a dataset supplied as a stream together with its file name.
     */
    List<ScenarioDetails> readDatasetScenarios(InputStream datasetStream, String filename, Date historyDate) throws SQLException;

    // Commits scenarios to repository
    List<Scenario> importScenarios(List<ScenarioDetails> scenarios);
    
    // Removes the scenario
    void removeScenario(Scenario scenario);

    // Sets the scenario locked status
    Scenario setScenarioLocked(int scenarioId, boolean locked, Date on);
}
