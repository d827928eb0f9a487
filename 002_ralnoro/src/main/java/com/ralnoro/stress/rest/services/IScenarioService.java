/*
 * Declares scenario operations scoped to a project: listing, lookup by id or name, adding,
 * importing from Excel or the scenario library, removal, and history lookup by scenario name.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IScenarioService {
	public List<Scenario> listScenarios(int projectId);
	public Scenario getScenario(int scenarioId);
	public Scenario getScenario(int projectId, String scenName);
	public List<Scenario> getScenarios(List<Integer> scenarioIds);
	public ScenarioDetails getScenarioDetails(int scenarioId);
	/**
	 * Deprecated; addScenarios below takes full ScenarioDetails for a batch instead of a name,
	 * category and IntervalType.
	 */
	@Deprecated
	public Scenario addScenario(int projectId, String scenarioName, String category, IntervalType intervalType);
	public List<Scenario> addScenarios(int projectId, List<ScenarioDetails> scenarioDetails) throws Exception;
	/** Add scenario to a project by importing scenarios from scenario library */
	public List<Scenario> addScenariosFromRepo(int projectId, List<Scenario> scenarios) throws Exception;
	public void removeScenario(int projectId, int scenarioId);
	public void removeScenarioForProjects(List<Integer> projectIds);
	/**
	 * Returns nested lists of details, whereas importExcelScenarios returns Scenario objects; both
	 * take the same project, file and horizon.
	 */
	public List<List<ScenarioDetails>> listExcelScenarios(int projectId, MultipartFile multipartFile, Date horizon) throws Exception;
	public List<Scenario> importExcelScenarios(int projectId, MultipartFile multipartFile, Date horizon) throws Exception;
	/**
	 * Returns, for each TimePeriod, a pair of a Date and a Double.
	 */
	public Map<TimePeriod, Pair<Date, Double>> getHistory(String scenarioName);
	
	/** Functionality to check if scenarios with incompatible data requirements
	 * may have been added to the project and if so remove them. */									
	public void refreshNonNativelyCompatibleProjectScenarios(int projectId) throws Exception;
}
